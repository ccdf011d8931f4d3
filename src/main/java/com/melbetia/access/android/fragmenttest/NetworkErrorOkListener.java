/*
 * OK button of the network error dialog; it only dismisses the dialog and leaves the fragment
 * untouched.
 */
package com.melbetia.access.android.fragmenttest;

import android.content.DialogInterface;

class NetworkErrorOkListener implements DialogInterface.OnClickListener {
	final VPNDetailFragment fragment;

	NetworkErrorOkListener(VPNDetailFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
