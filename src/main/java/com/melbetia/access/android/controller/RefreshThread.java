/*
 * Runs operation 79 through the shared ServerCommunicator off the calling thread;
 * WebviewDetailController starts it from refreshInBackground.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

/**
 * Sends operation 79 on a background thread.
 */
class RefreshThread extends Thread {

	final WebviewDetailController owner;

	RefreshThread(WebviewDetailController webviewDetailController) {
		owner = webviewDetailController;
	}

	@Override
	public void run() {

		ServerCommunicator.getInstance().sendOperationNow(79, null);

	}
}
