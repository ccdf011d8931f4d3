/*
 * Runs off the main thread once started. It asks PasscodePolicyManager whether an active admin is
 * present, logs the answer, and passes it to DeviceReporter.sendReport with the code 9.
 */
package com.melbetia.access.android.ui;

import com.melbetia.access.android.controller.DeviceReporter;
import com.melbetia.access.android.mdm.PasscodePolicyManager;
import com.melbetia.access.android.utils.AppLogger;

class PasscodeCheckThread extends Thread {
    final ScrDeviceAdminActivity activity;

    PasscodeCheckThread(ScrDeviceAdminActivity activity) {
        this.activity = activity;
    }
    /**
     *
     * This function is used to check the passcode status and
     * make the sendReport call
     *
     */
    @Override
    public void run() {
        boolean passcodePresent = PasscodePolicyManager.getInstance().hasActiveAdmin();
        AppLogger.logError("passcode_present",
                "device admin activated : isPasscodePresentOnDevice==" + passcodePresent);
        DeviceReporter.getInstance().sendReport(9, passcodePresent);
    }
}
