package com.melbetia.access.android.fragmenttest;

import android.view.View;

/**
 * A click on the help icon opens the VPN help screen.
 */
class VpnDetailClickListener implements View.OnClickListener {
	final VPNDetailFragment fragment;

	VpnDetailClickListener(VPNDetailFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(View v) {
		fragment.openHelp();
	}
}
