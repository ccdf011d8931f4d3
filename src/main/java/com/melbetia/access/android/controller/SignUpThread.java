package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class SignUpThread extends Thread
{
	final SignUpController controller;

	SignUpThread(SignUpController signupcontroller)
	{
		controller = signupcontroller;
	}

	@Override
	public void run()
	{
		// Sends operation 43 with the email and defaultCode as they stand when the thread runs.
		ServerCommunicator.getInstance().sendOperationNow(43, new Object[] {controller.email, controller.defaultCode});
	}
}
