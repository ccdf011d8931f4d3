/*
 * Sends operation 46 in the background with the email and the comma-joined password hashes, both
 * fixed at construction; SignInController.handle answers the reply under the same code.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class ActivationThread extends Thread {
	final SignInController controller;
	private final String email;
	private final String passwordHash;

	ActivationThread(SignInController signincontroller, String email, String passwordHash) {
		controller = signincontroller;
		this.email = email;
		this.passwordHash = passwordHash;
	}

	@Override
	public void run() {
		ServerCommunicator.getInstance().sendOperationNow(46,
				new Object[] { email, passwordHash });
	}
}
