/*
 * Sends operation 21 with a single empty-string argument from a new thread, so the caller returns
 * without waiting for the send.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class ResetPasswordTask extends Thread {
    final ResetPasswordController owner;

    ResetPasswordTask(final ResetPasswordController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(21, new Object[]{
                ""
        });
    }
}
