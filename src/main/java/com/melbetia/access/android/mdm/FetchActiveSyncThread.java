/*
 * Sends operation 1000 with a null payload through ServerCommunicator on a thread named by the
 * caller; fetchActiveSyncSettings starts it after clearing the revoked flag.
 */
package com.melbetia.access.android.mdm;

import com.melbetia.access.android.network.ServerCommunicator;

class FetchActiveSyncThread extends Thread{

        final ActiveSyncSettingsListener owner;
    
	FetchActiveSyncThread(ActiveSyncSettingsListener owner, String name) {
            super(name);
            this.owner=owner;
        }

	@Override
	public void run() {
		ServerCommunicator sc = ServerCommunicator.getInstance();
		sc.sendOperationNow(1000, null);	
	}
}
