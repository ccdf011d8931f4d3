/*
 * Sends operation 21 in the background; the controller's handler for 21 splits the returned salt
 * and then chooses activation or sign-in.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class SaltThread extends Thread
{
	final SignInController controller;

	SaltThread(SignInController signincontroller)
	{
		controller = signincontroller;
	}

	@Override
	public void run()
	{
		ServerCommunicator.getInstance().sendOperationNow(21, new Object[] {""});
	}
}
