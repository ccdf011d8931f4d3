/*
 * OK button of the download-failed dialog: it always cancels the current download first, then
 * opens the market page when the network is up, or shows the network error dialog when it is not.
 */
package com.melbetia.access.android.fragmenttest;

import android.content.DialogInterface;

import com.melbetia.access.android.Main;

class DownloadRetryListener implements DialogInterface.OnClickListener {
	final VPNDetailFragment fragment;

	DownloadRetryListener(VPNDetailFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		fragment.controller.cancelDownload();
		if (Main.isNetworkAvailable() == true) {
			 dialog.dismiss();
			 fragment.controller.openMarketPage();
		} else {
			fragment.showNetworkErrorDialog();
		}
	}
}
