/*
 * Each delivery shows notification 1002 through the AlertNotifier singleton with a null payload;
 * the incoming intent is never read.
 */
package com.melbetia.access.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melbetia.access.android.notification.AlertNotifier;
import com.melbetia.access.android.notification.NotificationInfo;

public class PasscodeEnforceAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

        AlertNotifier.getInstance().show(new NotificationInfo(1002,null));

	}
}
