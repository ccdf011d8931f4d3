/*
 * Sends server operation 80 with no payload on a background thread; MessengerController.handle
 * deals with message 80 by reading the one-time session id.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class SessionVerifyThread extends Thread {
    final MessengerController controller;

    SessionVerifyThread(MessengerController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(80, null);
    }
}
