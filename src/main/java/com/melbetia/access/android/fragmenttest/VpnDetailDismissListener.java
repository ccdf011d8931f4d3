package com.melbetia.access.android.fragmenttest;

import android.content.DialogInterface;

/**
 * "Hide" on the download progress dialog only closes it; the download goes on.
 */
class VpnDetailDismissListener implements DialogInterface.OnClickListener {
	final VPNDetailFragment fragment;

	VpnDetailDismissListener(VPNDetailFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		fragment.dismissProgress();
	}
}
