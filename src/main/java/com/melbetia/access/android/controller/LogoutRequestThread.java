/*
 * Background thread started by LogoutController.sendLogoutEvent. It sends operation 19 with no
 * payload through the ServerCommunicator singleton, keeping the call off the UI thread.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class LogoutRequestThread extends Thread {
    final LogoutController controller;

    LogoutRequestThread(LogoutController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(19, null);

    }
}
