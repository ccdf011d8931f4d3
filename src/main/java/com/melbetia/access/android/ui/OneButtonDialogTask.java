/*
 * Builds and shows a non-cancelable single-button dialog from DialogManager's title, message,
 * button text and listeners. It stores the dialog back in the manager so isShowing and
 * dismissDialog see it. DialogManager runs it on the UI thread through runOnUiThread.
 */
package com.melbetia.access.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

class OneButtonDialogTask implements Runnable {
    final DialogManager dialogManager;

    OneButtonDialogTask(DialogManager dialogManager) {
        this.dialogManager = dialogManager;
    }

    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(dialogManager.activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        dialogManager.dialog = builder.create();
        // Not cancelable, so back presses and outside taps do not close it; only the button does.
        dialogManager.dialog.setCancelable(false);
        dialogManager.dialog.setOnKeyListener(dialogManager.keyListener);
        dialogManager.dialog.setTitle(dialogManager.title);
        dialogManager.dialog.setMessage(dialogManager.message);
        dialogManager.dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialogManager.positiveButtonText, dialogManager.clickListener);
        dialogManager.dialog.show();
    }
}
