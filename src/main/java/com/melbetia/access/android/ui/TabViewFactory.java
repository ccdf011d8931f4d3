/*
 * Builds the content view for a new browser tab. A web view is created through the activity with
 * the tab's title, numbered from the activity's tabIndex counter and placed in an inflated tab
 * layout, and its container and progress view are appended to the activity's per-tab lists.
 */
package com.melbetia.access.android.ui;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.melbetia.access.android.R;

class TabViewFactory implements TabHost.TabContentFactory
{
  final BrowserActivity activity;
  private final String tabTitle;

  TabViewFactory(final BrowserActivity paramBrowserActivity, String paramString)
  {
    this.activity = paramBrowserActivity;
    this.tabTitle = paramString;
  }

  @Override
  public View createTabContent(String paramString)
  {
    // The position passed is the last child of the tab widget: with 3 indicators it is 2.
    MyWebView localMyWebView = this.activity.addWebView(this.tabTitle, -1 + this.activity.tabHost.getTabWidget().getChildCount());
    // Post-increment: with tabIndex 4 this view gets 4 and the counter moves to 5 for the next
    // tab.
    localMyWebView.setIndex(this.activity.tabIndex++);
    View localView = this.activity.layoutInflater.inflate(R.layout.browsertabview, null);
    LinearLayout localLinearLayout = (LinearLayout)localView.findViewById(R.id.tabView);
    if (Build.VERSION.SDK_INT < 19)
    {
      // -1 is MATCH_PARENT for both sides, so the web view fills the container; both SDK branches
      // do the same.
      localLinearLayout.addView(localMyWebView, new ViewGroup.LayoutParams(-1, -1));
      this.activity.tabIndicators.add(localLinearLayout);
    }
    else
    {
      localLinearLayout.addView(localMyWebView, new ViewGroup.LayoutParams(-1, -1));
      this.activity.tabIndicators.add(localLinearLayout);
    }
    // Below sdkThresholdLegacy the progressLayout view is tracked, otherwise pb2. One progress view
    // is added per tab, alongside tabIndicators.
    if (Build.VERSION.SDK_INT < this.activity.sdkThresholdLegacy)
    {
      View localObject = localView.findViewById(R.id.progressLayout);
      this.activity.tabProgressViews.add(localObject);
    }
    else
    {
      View localObject = localView.findViewById(R.id.pb2);
      this.activity.tabProgressViews.add(localObject);
    }
    return localView;
  }
}
