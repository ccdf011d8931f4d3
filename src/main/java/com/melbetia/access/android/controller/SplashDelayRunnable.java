/*
 * Posted with a delay by SplashController; when it runs, the splash screen shows its airplane mode
 * dialog.
 */
package com.melbetia.access.android.controller;

class SplashDelayRunnable implements Runnable {
    final SplashController controller;

    SplashDelayRunnable(SplashController ctrl) {
        this.controller = ctrl;
    }

    @Override
    public void run() {
        controller.activity.showAirplaneModeDialog();
    }
}
