/*
 * Forwards a VPN status, profile name and connected-to name, all fixed at construction, to the
 * service's notifyVpnStatus on a separate thread, keeping the caller's thread free.
 */
package com.melbetia.access.android.mdm;

class VpnStatusThread extends Thread {
	private final String status;
	private final String profileName;
	private final String connectedtoName;
	final MarbleVPNConnectivityChangeService service;

	VpnStatusThread(MarbleVPNConnectivityChangeService service, String status, String profileName, String connectedTo) {
		super();
		this.service = service;
		this.status = status;
		this.profileName = profileName;
		this.connectedtoName = connectedTo;
	}
	
	@Override
	public void run(){
		
		service.notifyVpnStatus(status, profileName, connectedtoName);
		
	}
}
