/*
 * Once the device is activated, relays each battery broadcast to BatteryLevelMonitorService;
 * nothing is done before activation.
 */
package com.melbetia.access.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.mdm.BatteryLevelMonitorService;

public class BatteryLevelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (PolicyStore.isDeviceActivated()) {
            Intent batteryIntent = new Intent(context,
                    BatteryLevelMonitorService.class);
            // The original action is copied so the service can tell which battery broadcast
            // started it.
            batteryIntent.setAction(intent.getAction());
            context.startService(batteryIntent);
        }
    }

}
