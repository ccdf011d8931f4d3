/*
 * Sends operation 44 in the background; the email and the static account type are read from
 * SignInController when run() executes, not at construction.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class ConsumerLoginThread extends Thread
{
	final SignInController controller;

	ConsumerLoginThread(SignInController signincontroller)
	{
		controller = signincontroller;
	}

	@Override
	public void run()
	{
		ServerCommunicator.getInstance().sendOperationNow(44, new Object[] {controller.email, SignInController.accountType});
	}
}
