/*
 * Shows a short toast chosen by message code 1, 2 or 3 about the tracked apps' foreground or
 * background state, and ignores other codes. Package names are read from the service when the
 * message is handled.
 */
package com.melbetia.access.android.mdm;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class AppLaunchHandler extends Handler {
	final StarStoptAppLauchService service;
   
    /**
     * The no-argument Handler constructor binds to the creating thread's Looper, so that thread
     * must have one.
     */
    AppLaunchHandler(StarStoptAppLauchService service) {
    	super();
        this.service = service;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
            	Toast.makeText(service.getApplicationContext(), "Application in foreground:" + service.primaryAppPackage, Toast.LENGTH_SHORT).show();
                break;
            case 2:
            	Toast.makeText(service.getApplicationContext(), "In backRound:" + service.primaryAppPackage, Toast.LENGTH_SHORT).show();
            break;
            case 3:
            	Toast.makeText(service.getApplicationContext(), "In Foreground:" + service.secondaryAppPackage + " FB launched Disconnecting vpn", Toast.LENGTH_SHORT).show();

            break;
            default:
                break;
        }
    }
}
