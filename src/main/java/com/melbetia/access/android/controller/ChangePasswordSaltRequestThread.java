/*
 * Sends operation 21 with one empty-string argument off the UI thread;
 * ChangePasswordController.handle takes the salt from message 21 and hashes both passwords with
 * it.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class ChangePasswordSaltRequestThread extends Thread {
	private final ChangePasswordController controller;

	ChangePasswordSaltRequestThread(ChangePasswordController controller) {
		this.controller=controller;
	}
	 
	  @Override
	    public void run() {
			ServerCommunicator.getInstance().sendOperationNow(
							21, new Object[] { "" });
	    }

}
