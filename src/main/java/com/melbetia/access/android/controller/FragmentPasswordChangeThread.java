/*
 * Sends the password change as operation 7 off the UI thread for ChangePasswordFragmentController,
 * which passes both passwords already double-hashed with the server salt.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.utils.AppLogger;

class FragmentPasswordChangeThread extends Thread{
	private final ChangePasswordFragmentController controller;
	private final String currentPassword;
	private final String newPassword;
	
	FragmentPasswordChangeThread(ChangePasswordFragmentController controller, String currentPassword,
			String newPassword) {
		this.controller = controller;
		this.currentPassword = currentPassword;
		this.newPassword = newPassword;
	}
	 
	  @Override
	    public void run() { AppLogger.logDebug("pwd",
					"in changepasswordcontroller");
		// Current password goes first and new password second, the same order startPasswordChange
		// receives them in.
		ServerCommunicator.getInstance().sendOperationNow(
						7,
						new Object[] { currentPassword, newPassword });
	    }

}
