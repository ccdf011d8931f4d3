/*
 * When run, shows the activation screen's fatal error dialog with the device-disabled message
 * through showRootedDenied.
 */
package com.melbetia.access.android.ui;

import com.melbetia.access.android.R;

class DeviceDisabledErrorTask implements Runnable {
    final ScrActivation activity;

    DeviceDisabledErrorTask(ScrActivation activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showRootedDenied(R.string.titleFatalError,
                R.string.msg_device_disabled);
    }
}
