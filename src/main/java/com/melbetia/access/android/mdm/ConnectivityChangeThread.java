/*
 * Hands a connectivity status string, captured at construction, to the service's handler on a
 * separate thread, so the caller returns at once.
 */
package com.melbetia.access.android.mdm;

class ConnectivityChangeThread extends Thread {
	private final String connectionStatus;
	final MarbleConnectivityChangeService service;


	ConnectivityChangeThread(MarbleConnectivityChangeService service, String connectionStatus) {
		super();
		this.service = service;
		this.connectionStatus = connectionStatus;
	}
	
	@Override
	public void run(){
		
		service.handleConnectivityChange(connectionStatus);
		
	}
}
