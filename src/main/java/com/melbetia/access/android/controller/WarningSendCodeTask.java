/*
 * Sends operation 67 from a new thread with the screen's email and the string "0", read through
 * the owning controller when run executes.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class WarningSendCodeTask extends Thread {
    final ResetWarningController owner;

    WarningSendCodeTask(final ResetWarningController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(67, new Object[]{
                owner.view.email,
                "0"
        });
    }
}
