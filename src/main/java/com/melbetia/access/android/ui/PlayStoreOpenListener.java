/*
 * Click handler for OK in DialogManager's showNoAnyConnectDialog that opens the app store page for
 * the package VpnHelper returns. If no app can handle that request, it shows a dark-themed dialog
 * with the no_google_play_text message. That dialog's OK button has no listener and only closes
 * it.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.vpn.VpnHelper;

public class PlayStoreOpenListener implements DialogInterface.OnClickListener {
    final DialogManager dialogManager;
    private final Activity activity;

    public PlayStoreOpenListener(DialogManager dialogManager, Activity ctx) {
        this.dialogManager = dialogManager;
        this.activity = ctx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            UiUtils.openPlayStore(activity, VpnHelper.getVpnPackage());
        } catch (android.content.ActivityNotFoundException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            builder.setMessage(activity.getString(R.string.no_google_play_text));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
        }
    }

}
