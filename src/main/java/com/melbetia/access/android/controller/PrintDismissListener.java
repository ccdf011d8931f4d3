/*
 * OK-button listener for PrintController's network error dialog; pressing it only dismisses the
 * dialog, leaving the print screen as it was.
 */
package com.melbetia.access.android.controller;

import android.content.DialogInterface;

class PrintDismissListener implements DialogInterface.OnClickListener {
    final PrintController controller;

    PrintDismissListener(PrintController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
