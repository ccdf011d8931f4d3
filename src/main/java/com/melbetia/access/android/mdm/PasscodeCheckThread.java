/*
 * Started from DemoDeviceAdminReceiver.onPasswordChanged once the new password satisfies policy.
 * It asks PasscodePolicyManager.hasActiveAdmin and sends the result as report 9, keeping that work
 * off the broadcast thread.
 */
package com.melbetia.access.android.mdm;

import com.melbetia.access.android.controller.DeviceReporter;
import com.melbetia.access.android.utils.AppLogger;

class PasscodeCheckThread extends Thread{

        final DemoDeviceAdminReceiver receiver;
    
	PasscodeCheckThread(DemoDeviceAdminReceiver receiver) {
            super();
            this.receiver=receiver;
        }

	@Override
	public void run() {
		boolean isPasscodePresentOnDevice = PasscodePolicyManager
				.getInstance().hasActiveAdmin();
		
		AppLogger.logError("passcode_present", "onPasswordChanged: isPasscodePresentOnDevice=="+isPasscodePresentOnDevice);
		DeviceReporter.getInstance().sendReport(9,
				isPasscodePresentOnDevice);
	}
}
