/*
 * When run, scrolls the activity's tabScroll all the way to its right edge; 66 is
 * View.FOCUS_RIGHT.
 */
package com.melbetia.access.android.ui;

class ScrollRightRunnable implements Runnable
{
  final BrowserActivity activity;

  ScrollRightRunnable(final BrowserActivity paramBrowserActivity)
  {
    this.activity = paramBrowserActivity;
  }

  @Override
  public void run()
  {
    this.activity.tabScroll.fullScroll(66);
  }
}
