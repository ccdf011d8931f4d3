/*
 * Thread that calls ServerCommunicator.sendOperationNow for operation 65 with the owner's email,
 * so the call does not run on the starting thread.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class SendDeviceDataThread extends Thread {
    final SignInSignUpController owner;

    SendDeviceDataThread(SignInSignUpController p1) {
        super();
        this.owner = p1;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(
                65, new Object[] { this.owner.email });
    }
}
