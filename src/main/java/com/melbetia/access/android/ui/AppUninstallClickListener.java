package com.melbetia.access.android.ui;

import android.view.View;

import com.melbetia.access.android.model.AppInfo;

/**
 * Uninstall button of an installed catalog app: asks the system to remove its package.
 */
class AppUninstallClickListener implements View.OnClickListener {
	final AppListAdapter adapter;
	private final AppInfo info;

	AppUninstallClickListener(AppListAdapter adapter, AppInfo info) {
		this.adapter = adapter;
		this.info = info;
	}

	@Override
	public void onClick(View v) {
		UiUtils.uninstallPackage(info.packageName);
	}
}
