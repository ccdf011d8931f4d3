package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Screen changes of the reset screen: 100 sets up the form, 101 clears the three fields.
 */
class ResetPasswordHandler extends Handler {
    final ScrReSetPassword activity;

    ResetPasswordHandler(ScrReSetPassword activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                activity.setupViews();
                break;

            case 101:
                activity.resetCodeEditText.setText("");
                activity.newPasswordEditText.setText("");
                activity.confirmPasswordEditText.setText("");
                activity.resetCodeEditText.requestFocus();
                break;
        }
    }
}
