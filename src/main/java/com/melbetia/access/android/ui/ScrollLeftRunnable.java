/*
 * When run, scrolls the activity's tabScroll all the way to its left edge; 17 is View.FOCUS_LEFT.
 */
package com.melbetia.access.android.ui;

class ScrollLeftRunnable implements Runnable
{
  final BrowserActivity activity;

  ScrollLeftRunnable(final BrowserActivity paramBrowserActivity)
  {
    this.activity = paramBrowserActivity;
  }

  @Override
  public void run()
  {
    this.activity.tabScroll.fullScroll(17);
  }
}
