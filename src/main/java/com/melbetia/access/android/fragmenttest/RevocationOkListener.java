/*
 * OK button of the VPN revocation dialog; it closes the dialog and takes no other action.
 */
package com.melbetia.access.android.fragmenttest;

import android.content.DialogInterface;

class RevocationOkListener implements DialogInterface.OnClickListener {
	final VPNDetailFragment fragment;
	RevocationOkListener(VPNDetailFragment fragment) { 
		this.fragment = fragment;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
