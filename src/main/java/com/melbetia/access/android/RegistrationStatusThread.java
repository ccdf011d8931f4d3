/*
 * Background thread that sends the registration-status JSON to ServerCommunicator as operation 63;
 * GcmRegistrationManager starts it after a successful registration.
 */
package com.melbetia.access.android;

import org.json.JSONObject;

class RegistrationStatusThread extends Thread
{
	private final JSONObject object;

	final GcmRegistrationManager manager;

	RegistrationStatusThread(final GcmRegistrationManager manager, final JSONObject object)
	{
		super();
		this.manager = manager;
		this.object = object;
	}

	@Override
	public void run()
	{
		// Both branches make the same call, so the network check does not change what is sent.
		if(com.melbetia.access.android.Main.isNetworkAvailable())
		{
			com.melbetia.access.android.network.ServerCommunicator.getInstance().sendOperationNow(63, new Object[]{object});
		}
		else
		{
			com.melbetia.access.android.network.ServerCommunicator.getInstance().sendOperationNow(63, new Object[]{object});
		}
	}
}
