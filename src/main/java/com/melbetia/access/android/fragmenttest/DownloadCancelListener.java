/*
 * Cancel button of the download-failed dialog: stops the VPN download through the fragment's
 * controller, then closes the dialog.
 */
package com.melbetia.access.android.fragmenttest;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnClickListener {
	final VPNDetailFragment fragment;

	DownloadCancelListener(VPNDetailFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		fragment.controller.cancelDownload();
		dialog.dismiss();
	}
}
