package com.melbetia.access.android.policy;

import com.melbetia.access.android.network.ServerCommunicator;

/**
 * Sends the owner's payload off the caller's thread, with one thread per logged event.
 */
class ReportThread extends Thread
{		
	final EventLogger owner;
	ReportThread (EventLogger eventLogger)
	{
	 this.owner = eventLogger;
	}
	@Override
	public void run()
	{
		// hand the json payload to the server communicator as operation 29
		ServerCommunicator.getInstance().sendOperationNow(29, new Object[]{owner.payload});
		
	}
}
