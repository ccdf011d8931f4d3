/*
 * Sends operation 77 with a null payload through ServerCommunicator on its own named thread;
 * fetchRevokeReason starts it after setting the revoked flag.
 */
package com.melbetia.access.android.mdm;

import com.melbetia.access.android.network.ServerCommunicator;

class FetchRevokeReasonThread extends Thread{
	
        final ActiveSyncSettingsListener owner;
    
	FetchRevokeReasonThread(ActiveSyncSettingsListener owner, String name) {
            super(name);
            this.owner=owner;
        }

	@Override
	public void run() {
		ServerCommunicator sc = ServerCommunicator.getInstance();
		sc.sendOperationNow(77, null);	
	}
}
