/*
 * Thread that sends operation 66 with an empty argument array through
 * ServerCommunicator.sendOperationNow, so the call runs apart from the thread that starts it.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class SendStatusRequestThread extends Thread {

    final SignInSignUpController owner;

    SendStatusRequestThread(SignInSignUpController signinsignupcontroller1) {
        super();
        owner = signinsignupcontroller1;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(
                66, new Object[0]);
    }
}
