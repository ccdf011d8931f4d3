package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

/**
 * Sends operation 5 on a background thread.
 */
class ActionThread extends Thread {

	final ActivationController owner;

	ActionThread(ActivationController activationController) {
		owner = activationController;
	}

	@Override
	public void run() {
		// send the operation
		ServerCommunicator.getInstance().sendOperationNow(5, new Object[0]);
	}
}
