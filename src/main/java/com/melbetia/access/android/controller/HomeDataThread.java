/*
 * Sends operation 10 on its own thread so the caller does not block. HomeController starts it once
 * event 11 reports a completed request.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class HomeDataThread extends Thread {
    final HomeController owner;

    HomeDataThread(HomeController homeController) {
        owner = homeController;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(10, null);
    }
}
