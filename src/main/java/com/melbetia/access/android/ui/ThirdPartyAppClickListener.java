package com.melbetia.access.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melbetia.access.android.R;
import com.melbetia.access.android.model.AppInfo;

/**
 * Install button of a catalog app that is not installed: a third-party app is fetched from its
 * download URL, any other from the store page of its package.
 */
class ThirdPartyAppClickListener implements View.OnClickListener {
	final AppListAdapter adapter;
	private final AppInfo info;

	ThirdPartyAppClickListener(AppListAdapter adapter, AppInfo info) {
		this.adapter = adapter;
		this.info = info;
	}

	@Override
	public void onClick(View v) {
		if (info.sourceType.equalsIgnoreCase(adapter.activity.getString(R.string.third_party))) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
			adapter.activity.startActivity(intent);
		} else {
			UiUtils.openPlayStore(adapter.activity, info.packageName);
		}
	}
}
