/*
 * Sends operation 21 on a background thread with a one-element payload. The controller's case 21
 * reads the salt from the reply.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class SignInSignUpSaltRequestThread extends Thread {
    final SignInSignUpController controller;

    SignInSignUpSaltRequestThread(SignInSignUpController controller) {
        super();
        this.controller = controller;
    }

    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(
                21,
                new Object[] { "" });
    }
}
