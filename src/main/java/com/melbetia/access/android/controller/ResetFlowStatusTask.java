/*
 * Sends operation 24 from a new thread, passing the owning reset controller's newFlow flag as it
 * stands when run executes.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class ResetFlowStatusTask extends Thread {
    final ResetPasswordController owner;

    ResetFlowStatusTask(final ResetPasswordController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(24, new Object[]{
                owner.newFlow
        });
    }
}
