/*
 * Receives LoginController's messages on the thread its looper belongs to. Message 102 calls the
 * login activity's onLoginSucceeded, and any other message is ignored.
 */
package com.melbetia.access.android.controller;

import android.os.Handler;
import android.os.Message;

class LoginHandler extends Handler {

    final LoginController controller;

    LoginHandler(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 102:
                controller.activity.onLoginSucceeded();
                break;
            default:
                break;
        }
    }
}
