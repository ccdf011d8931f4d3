/*
 * Button listener that only dismisses the dialog it is attached to, whatever button index it
 * receives.
 */
package com.melbetia.access.android.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

	final HomeScreen homeScreen;

	DismissDialogListener(HomeScreen screen) {
		homeScreen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int arg1) {

		dialog.dismiss();
	}

};
