/*
 * Shows a long toast with the String carried in msg.obj when a message has code 1, and ignores
 * other codes.
 */
package com.melbetia.access.android.mdm;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melbetia.access.android.Main;

class ToastHandler extends Handler {
	final MarbleLocationProviderChangeService service;
   
    /**
     * Binds to the creating thread's Looper, so the toasts are shown on that thread.
     */
    ToastHandler(MarbleLocationProviderChangeService service) {
    	super();
        this.service = service;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
            	Toast.makeText(Main.context, (String)msg.obj, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }
}
