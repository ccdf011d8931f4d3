/*
 * Sends operation 43 in the background with the controller's email and device id, read at run
 * time; a successful reply makes the controller request salt.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class LoginThread extends Thread {
	final SignInController controller;

	LoginThread(SignInController signincontroller) {
		controller = signincontroller;
	}

	@Override
	public void run() {
		ServerCommunicator.getInstance().sendOperationNow(43,
				new Object[] { controller.email, controller.deviceId });
	}
}
