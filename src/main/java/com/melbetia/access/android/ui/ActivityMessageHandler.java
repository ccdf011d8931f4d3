/*
 * Routes messages to the activity: what 100 refreshes tab styles, 200 reloads the current tab, and
 * any other code is dropped.
 */
package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

class ActivityMessageHandler extends Handler
{
  final BrowserActivity activity;

  ActivityMessageHandler(final BrowserActivity paramBrowserActivity)
  {
    this.activity = paramBrowserActivity;
  }

  @Override
  public void handleMessage(Message paramMessage)
  {
    switch (paramMessage.what)
    {
    default:
      return;
    case 100:
      activity.updateTabStyles();
      return;
    // Case 200 has no body, so it leaves the switch and reaches the reload below.
    case 200:
    }
    this.activity.reloadCurrentTab();
  }
}
