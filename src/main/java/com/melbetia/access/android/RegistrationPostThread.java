/*
 * Background thread that sends a prepared JSON object to ServerCommunicator as operation 41 for
 * immediate sending; GcmRegistrationManager uses it to report a failed registration.
 */
package com.melbetia.access.android;

import org.json.JSONObject;

class RegistrationPostThread extends Thread
{
	private final JSONObject object;

	final GcmRegistrationManager manager;

	RegistrationPostThread(final GcmRegistrationManager manager, final JSONObject object)
	{
		super();
		this.manager = manager;
		this.object = object;
	}

	@Override
	public void run()
	{
		com.melbetia.access.android.network.ServerCommunicator.getInstance().sendOperationNow(41, new Object[]{object});
	}
}
