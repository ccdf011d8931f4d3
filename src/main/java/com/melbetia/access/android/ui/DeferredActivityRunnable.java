/*
 * Runnable that calls the activity's runPendingAction when run, so that call can be posted or
 * scheduled.
 */
package com.melbetia.access.android.ui;

class DeferredActivityRunnable implements Runnable
{
  final BrowserActivity activity;

  DeferredActivityRunnable(final BrowserActivity paramBrowserActivity)
  {
    this.activity = paramBrowserActivity;
  }

  @Override
  public void run()
  {
    this.activity.runPendingAction();
  }
}
