package com.melbetia.access.android.ui;

import android.widget.TabHost;

/**
 * Restyles the tabs of ScrSettingsGeneral and hides the keyboard whenever the tab changes.
 */
class SettingsTabChangeListener implements TabHost.OnTabChangeListener {

	final ScrSettingsGeneral activity;

	SettingsTabChangeListener(ScrSettingsGeneral activity) {
		this.activity = activity;
	}

	@Override
	public void onTabChanged(String tabId) {
		activity.updateTabStyles(activity.tabHost);
		activity.hideKeyboard();
	}
}
