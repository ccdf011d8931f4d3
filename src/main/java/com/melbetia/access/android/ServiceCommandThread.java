/*
 * Background thread, built with a GCMIntentService and a passcode policy, that hands the policy to
 * PasscodePolicyManager.enforcePolicy off the caller's thread.
 */
package com.melbetia.access.android;

class ServiceCommandThread extends Thread
{
	private final com.melbetia.access.android.mdm.PasscodePolicy passcodePolicy;

	final GCMIntentService service;

	ServiceCommandThread(final GCMIntentService service, final com.melbetia.access.android.mdm.PasscodePolicy passcodePolicy)
	{
		super();
		this.service = service;
		this.passcodePolicy = passcodePolicy;
	}

	@Override
	public void run()
	{
		com.melbetia.access.android.mdm.PasscodePolicyManager.getInstance().enforcePolicy(passcodePolicy);
	}
}
