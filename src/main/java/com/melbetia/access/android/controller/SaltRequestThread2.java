package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

/**
 * Sends operation 21 with a single empty-string argument.
 */
class SaltRequestThread2 extends Thread {
    final SignInSignUpController controller;

    SaltRequestThread2(SignInSignUpController controller) {
        super();
        this.controller = controller;
    }

    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(
                21,
                new Object[] { "" });
    }
}
