package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Screen changes of the reset warning screen: 100 sets up the form.
 */
class ResetPasswordWarningHandler extends Handler {
    final ScrReSetPasswordWarning activity;

    ResetPasswordWarningHandler(ScrReSetPasswordWarning activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                activity.setupViews();
                break;
        }
    }
}
