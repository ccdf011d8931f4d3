/*
 * Background thread that hands the registration id and device-admin flag to ServerCommunicator as
 * operation 52 for immediate sending; GcmRegistrationManager.updateAdminStatus starts it when
 * Main.useServerCommunicator is set.
 */
package com.melbetia.access.android;

class AdminStatusThread extends Thread
{
	private final String regId;
	private final boolean deviceAdmin;

	final GcmRegistrationManager manager;

	AdminStatusThread(final GcmRegistrationManager manager, final String regId, final boolean deviceAdmin)
	{
		super();
		this.manager = manager;
		this.regId = regId;
		this.deviceAdmin = deviceAdmin;
	}

	@Override
	public void run()
	{
		// Both branches make the same call, so the send does not depend on this network check.
		if(com.melbetia.access.android.Main.isNetworkAvailable())
		{
			com.melbetia.access.android.network.ServerCommunicator.getInstance().sendOperationNow(52, new Object[]{regId, new Boolean(deviceAdmin)});
		}
		else
		{
			com.melbetia.access.android.network.ServerCommunicator.getInstance().sendOperationNow(52, new Object[]{regId, new Boolean(deviceAdmin)});
		}
	}
}
