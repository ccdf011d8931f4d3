/*
 * Stand-in for GCMBroadcastReceiver of the GCM client library (gcm.jar), which is not served; not
 * the real one. It hands the GCM broadcasts (RECEIVE, REGISTRATION) to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.runIntentInService(context, new Intent(intent));
	}
}
