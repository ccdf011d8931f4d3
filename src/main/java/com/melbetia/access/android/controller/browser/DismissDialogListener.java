/*
 * Dialog button listener that closes the dialog on any button press, whichever button was chosen.
 */
package com.melbetia.access.android.controller.browser;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final BrowserController controller;

	DismissDialogListener(final BrowserController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
