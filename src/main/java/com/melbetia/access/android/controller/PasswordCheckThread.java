/*
 * Sends operation 45 in the background with the sign-up controller's temporary password, read at
 * run time; on success SignUpController.handle stores the returned password policy.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class PasswordCheckThread extends Thread
{
	final SignUpController controller;

	PasswordCheckThread(SignUpController signupcontroller)
	{
		controller = signupcontroller;
	}

	@Override
	public void run()
	{
		ServerCommunicator.getInstance().sendOperationNow(45, new Object[] {controller.password});
	}
}
