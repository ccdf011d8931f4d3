/*
 * Handles messages for the change-password screen. Code 100 shows the form, and 101 empties the
 * old, new and confirm fields and puts focus back on the old one. Code 102 shows the fatal error
 * dialog with the device-disabled message, and other codes are ignored.
 */
package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

import com.melbetia.access.android.R;

class ChangePasswordHandler extends Handler {
    final ScrChangePassword activity;

    ChangePasswordHandler(ScrChangePassword activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                activity.showChangePassword();
                break;

            case 101:
                activity.oldPasswordField.setText("");
                activity.newPasswordField.setText("");
                activity.confirmPasswordField.setText("");
                activity.oldPasswordField.requestFocus();
                break;

            case 102:
                activity.showRootedDenied(R.string.titleFatalError,
                        R.string.msg_device_disabled);
                break;
        }
    }
}
