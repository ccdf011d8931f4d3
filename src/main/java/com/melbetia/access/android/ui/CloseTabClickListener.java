/*
 * On click, closes whichever tab the activity's tabHost currently shows by passing that tab's
 * index to closeTab.
 */
package com.melbetia.access.android.ui;

import android.view.View;

class CloseTabClickListener implements View.OnClickListener
{
  final BrowserActivity activity;

  CloseTabClickListener(final BrowserActivity paramBrowserActivity)
  {
    this.activity = paramBrowserActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    this.activity.closeTab(this.activity.tabHost.getCurrentTab());
  }
}
