/*
 * Sends operation 39 in the background with a password hash, email, account type, device id and
 * account id, all captured at construction and sent in that order; SignInController handles the
 * reply by reading the device status.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class SignInThread extends Thread {
	final SignInController controller;
	private final String accountId;
	private final String deviceId;
	private final String type;
	private final String key;
	private final String email;

	SignInThread(SignInController signincontroller, String key, String email,
			String type, String deviceId, String accountId) {
		controller = signincontroller;
		this.key = key;
		this.email = email;
		this.type = type;
		this.deviceId = deviceId;
		this.accountId = accountId;
	}

	@Override
	public void run() {
		ServerCommunicator.getInstance().sendOperationNow(39,
				new Object[] { key, email, type, deviceId, accountId });
	}
}
