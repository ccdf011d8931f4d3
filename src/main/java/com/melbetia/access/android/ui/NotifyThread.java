/*
 * Sends operation 10 through ServerCommunicator off the UI thread; RiskController starts it after
 * registering on chain 3 again.
 */
package com.melbetia.access.android.ui;

import com.melbetia.access.android.network.ServerCommunicator;

class NotifyThread extends Thread {
	final RiskController owner;

	NotifyThread(RiskController riskController) {
		owner = riskController;
	}

	@Override
	public void run() {
		ServerCommunicator.getInstance().sendOperationNow(10, null);

	}
}
