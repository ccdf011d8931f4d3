package com.melbetia.access.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

import com.melbetia.access.android.utils.AppLogger;

/**
 * This class extends from TabHost class. It keeps a reference to the
 * BrowserActivity and logs each change of the current tab.
 * 
 */
public class ReclickableTabHost extends TabHost {
	private BrowserActivity browserActivity;

	public ReclickableTabHost(Context context) {
		super(context);
	}

	public ReclickableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentTab(int index) {
		// Logs every requested index before TabHost applies it.
		AppLogger.logInfo("onClick",
				"Index=" + index);
		super.setCurrentTab(index);
	}

	/**
	 * Only stores the activity reference.
	 */
	public void setSameTabClickListener(BrowserActivity activity) {
		this.browserActivity = activity;
	}
}
