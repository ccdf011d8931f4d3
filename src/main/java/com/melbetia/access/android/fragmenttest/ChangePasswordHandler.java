package com.melbetia.access.android.fragmenttest;

import android.os.Handler;
import android.os.Message;

import com.melbetia.access.android.R;

/**
 * Screen changes of the change-password fragment: 100 sets up the form, 101 clears the three
 * fields, 102 shows the device-disabled screen.
 */
class ChangePasswordHandler extends Handler {
    final ChangePasswordDialogFragment fragment;

    ChangePasswordHandler(ChangePasswordDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                fragment.setupViews();
                break;

            case 101:
                fragment.oldPasswordField.setText("");
                fragment.newPasswordField.setText("");
                fragment.confirmPasswordField.setText("");
                fragment.oldPasswordField.requestFocus();
                break;

            case 102:
                fragment.showRootedError(R.string.titleFatalError,
                        R.string.msg_device_disabled);
                break;
        }
    }
}
