/*
 * Sends operation 21 with one empty-string argument off the UI thread;
 * ChangePasswordFragmentController.handle takes the salt from message 21 and hashes both passwords
 * with it.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class FragmentSaltRequestThread extends Thread {
	private final ChangePasswordFragmentController controller;

	FragmentSaltRequestThread(ChangePasswordFragmentController controller) {
		this.controller=controller;
	}
	 
	  @Override
	    public void run() {
			ServerCommunicator.getInstance().sendOperationNow(
							21, new Object[] { "" });

	    }

}
