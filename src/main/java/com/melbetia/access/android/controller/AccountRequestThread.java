/*
 * Sends operation 45 on its own thread with the controller's accessCode. The field is read when
 * run() executes, so the controller must set it before calling start().
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class AccountRequestThread extends Thread {
    final SignInSignUpController controller;

    AccountRequestThread(SignInSignUpController controller) {
        super();
        this.controller = controller;
    }

    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(
                ((SignInSignUpController.OPCODE_EXISTING_USER)),
                new Object[] { this.controller.accessCode});

    }
}
