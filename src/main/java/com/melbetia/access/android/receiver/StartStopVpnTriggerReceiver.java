/*
 * Each broadcast starts StarStoptAppLauchService with a bare explicit intent; no action or extras
 * are copied, so the service cannot tell what triggered it.
 */
package com.melbetia.access.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melbetia.access.android.mdm.StarStoptAppLauchService;

public class StartStopVpnTriggerReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent appLaucherIntent = new Intent(context, StarStoptAppLauchService.class);
        context.startService(appLaucherIntent);
		
	}

}
