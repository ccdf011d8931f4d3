/*
 * Sends report 7 through DeviceReporter off the UI thread; RiskController registers on chain 3
 * just before starting it to receive the outcome.
 */
package com.melbetia.access.android.ui;

import com.melbetia.access.android.controller.DeviceReporter;

class LicenseRefreshThread extends Thread {
	final RiskController owner;

	LicenseRefreshThread(RiskController riskController) {
		owner = riskController;
	}

	@Override
	public void run() {
		DeviceReporter.getInstance().sendReport(7, null);

	}
}
