/*
 * Background thread that sends operation 40 with no arguments; LoginController.handle processes
 * the resulting notification 40.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class PolicyFetchThread extends Thread {

    final LoginController controller;

    PolicyFetchThread(LoginController loginController) {
        this.controller = loginController;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(40, null);
    }
}
