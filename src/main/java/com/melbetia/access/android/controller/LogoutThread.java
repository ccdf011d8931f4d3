/*
 * Background thread that, when run, sends report code 7 with no payload through the DeviceReporter
 * singleton.
 */
package com.melbetia.access.android.controller;

class LogoutThread extends Thread {
    final MessengerController controller;

    LogoutThread(MessengerController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        DeviceReporter.getInstance().sendReport(7, null);
    }
}
