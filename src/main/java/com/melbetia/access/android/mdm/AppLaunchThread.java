/*
 * Runs the service's foreground-app check on its own thread so the caller is not blocked.
 */
package com.melbetia.access.android.mdm;

class AppLaunchThread extends Thread {
	final StarStoptAppLauchService service;


	AppLaunchThread(StarStoptAppLauchService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void run(){
		service.checkForegroundApp();
	}
}
