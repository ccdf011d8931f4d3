/*
 * Builds and shows a non-cancelable three-button dialog from DialogManager's current fields and
 * stores it back in dialog. DialogManager runs it on the UI thread through runOnUiThread.
 */
package com.melbetia.access.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ThreeButtonDialogTask implements Runnable {
    final DialogManager dialogManager;

    ThreeButtonDialogTask(DialogManager dialogManager) {
        this.dialogManager = dialogManager;
    }

    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(dialogManager.activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        dialogManager.dialog = builder.create();
        dialogManager.dialog.setCancelable(false);
        dialogManager.dialog.setOnKeyListener(dialogManager.keyListener);
        dialogManager.dialog.setTitle(dialogManager.title);
        dialogManager.dialog.setMessage(dialogManager.message);
        // All three buttons share the manager's click listener. It passes -1, -2 or -3 for
        // positive, negative or neutral to the stored callback.
        dialogManager.dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialogManager.positiveButtonText, dialogManager.clickListener);
        dialogManager.dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialogManager.negativeButtonText, dialogManager.clickListener);
        dialogManager.dialog.setButton(DialogInterface.BUTTON_NEUTRAL, dialogManager.neutralButtonText, dialogManager.clickListener);
        dialogManager.dialog.show();
    }
}
