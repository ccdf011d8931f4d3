/*
 * Sends operation 24 from a new thread with the owning warning controller's newFlow flag as it
 * stands when run executes.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class WarningStatusTask extends Thread {
    final ResetWarningController owner;

    WarningStatusTask(final ResetWarningController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(24, new Object[]{
                owner.newFlow
        });
    }
}
