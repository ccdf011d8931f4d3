/*
 * Routes messages to the activation screen: code 101 shows the verifying state and 102 the
 * completed state, while any other code is ignored.
 */
package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

class ActivationHandler extends Handler {
    final ScrActivation activity;

    ActivationHandler(ScrActivation activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                activity.showVerifying();
                break;

            case 102:
                activity.showVerifyCompleted();
                break;
        }
    }
}
