package com.melbetia.access.android.fragmenttest;

import android.view.View;

/**
 * A click on the help icon opens the VPN help screen.
 */
class SetupVpnClickListener implements View.OnClickListener {
	final SetupVpnFragment fragment;

	SetupVpnClickListener(SetupVpnFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(View v) {
		fragment.openHelp();
	}
}
