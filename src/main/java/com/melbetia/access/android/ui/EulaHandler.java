/*
 * Handles messages for the EULA screen: code 100 calls showEula, and any other code is ignored.
 */
package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

class EulaHandler extends Handler {
    final ScrEula activity;

    EulaHandler(ScrEula activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                activity.showEula();
                break;
        }
    }
}
