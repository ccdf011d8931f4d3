/*
 * Sends device report type 7 with no parameters on its own thread;
 * HomeController.requestModeUpdate starts it.
 */
package com.melbetia.access.android.controller;

class StatusRequestThread extends Thread {
    final HomeController owner;

    StatusRequestThread(HomeController homeController) {
        owner = homeController;
    }

    @Override
    public void run() {
    	 DeviceReporter.getInstance().sendReport(7, null);
    }
}
