/*
 * Sends operation 44 on its own thread with the owner's password and username, read when run
 * starts. SetPasswordController answers the reply by requesting a salt.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class PasswordSetupThread extends Thread {
    final SetPasswordController owner;

    PasswordSetupThread(SetPasswordController setPasswordController) {
        this.owner = setPasswordController;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(44,
                new Object[] { owner.password,
                owner.username });
    }

}
