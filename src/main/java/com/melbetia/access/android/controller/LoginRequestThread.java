/*
 * Sends operation 43 on its own thread with the controller's email and account mode. Both are read
 * when run() executes, not when the thread is created.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class LoginRequestThread extends Thread {
    final SignInSignUpController controller;

    LoginRequestThread(SignInSignUpController controller) {
        super();
        this.controller = controller;
    }

    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(
                ((SignInSignUpController.OPCODE_SHOW_PASSWORD_EMAIL)),
                new Object[] { this.controller.email, this.controller.getAccountMode()});
    }
}
