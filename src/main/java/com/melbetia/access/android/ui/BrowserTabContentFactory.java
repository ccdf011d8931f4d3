package com.melbetia.access.android.ui;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.melbetia.access.android.R;

/**
 * Content factory for browser tabs.
 *
 */
class BrowserTabContentFactory implements TabHost.TabContentFactory {

	// handle the object for browser activity
	final BrowserActivity browserActivity;
	
	/**
	 * Constructor.
	 * @param activity
	 */
	BrowserTabContentFactory(BrowserActivity activity) {
		this.browserActivity = activity;
	}

	/* 
	 * Create view for tab.
	 */
    @Override
 	public View createTabContent(String tag) {
 		
    	LayoutInflater layoutInflater  = 
    			  (LayoutInflater)this.browserActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 		
    	// Inflated without a parent. The TabHost attaches the view.
    	View tabView = layoutInflater.inflate(R.layout.browsertabview, null);

    	LinearLayout tabLayout = (LinearLayout)tabView.findViewById(R.id.tabView);

    	if (Build.VERSION.SDK_INT < 19) {
    		// currentWebView is one shared view. addView throws IllegalStateException if it
    		// already has a parent, so it must be detached from any earlier tab first.
    		tabLayout.addView(this.browserActivity.currentWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	} else {
    		tabLayout.addView(this.browserActivity.currentWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	}
    	// tabIndicators and tabProgressViews each get one entry per tab in creation order, so the same
    	// index addresses the same tab.
    	this.browserActivity.tabIndicators.add(tabLayout);
    	
		// Older SDKs use the progressLayout view, newer ones pb2.
		if (Build.VERSION.SDK_INT < this.browserActivity.sdkThresholdLegacy) {
			View progressL = tabView.findViewById(R.id.progressLayout);
			this.browserActivity.tabProgressViews.add(progressL);
		} else {
			View progressL = tabView.findViewById(R.id.pb2);
			this.browserActivity.tabProgressViews.add(progressL);
		}
     	return tabView;
 	}
}
