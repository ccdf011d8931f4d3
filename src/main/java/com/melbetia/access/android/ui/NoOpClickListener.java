/*
 * Dialog button listener that does nothing. Closing the dialog is left to AlertDialog, which
 * dismisses after a button click.
 */
package com.melbetia.access.android.ui;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    final DialogManager dialogManager;

    public NoOpClickListener(DialogManager dialogManager) {
        this.dialogManager = dialogManager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
