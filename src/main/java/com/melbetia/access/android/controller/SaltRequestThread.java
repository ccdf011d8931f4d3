/*
 * Sends operation 21 with one empty-string argument on its own thread. The reply's salt element is
 * used to hash the new password.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class SaltRequestThread extends Thread {
    final SetPasswordController owner;

    SaltRequestThread(SetPasswordController c) {
        owner = c;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(21,
                new Object[] { "" });
    }
}
