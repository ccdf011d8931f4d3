/*
 * Passes the location-provider enabled flag, fixed at construction, to the service's
 * provider-change handler on a separate thread.
 */
package com.melbetia.access.android.mdm;

class LocationChangeThread extends Thread {
	private final boolean locEnabled;
	final MarbleLocationProviderChangeService service;

	LocationChangeThread(MarbleLocationProviderChangeService service, boolean locEnabled) {
		super();
		this.service = service;
		this.locEnabled = locEnabled;
	}
	
	@Override
	public void run(){
		
		service.handleProviderChange(locEnabled);
		
	}
}
