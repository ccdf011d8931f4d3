/*
 * Shows short toasts on Main.context for battery message codes: 1 reports the current level, 2 and
 * 3 show fixed texts, and any other code is ignored.
 */
package com.melbetia.access.android.mdm;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melbetia.access.android.Main;

class BatteryLevelHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			IntentFilter intentFilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			// A null receiver only returns the sticky battery broadcast and registers nothing.
			Intent batteryStatus = Main.context.registerReceiver(null,
					intentFilter);

			// This is the raw EXTRA_LEVEL value, not scaled by EXTRA_SCALE; it is -1 when the
			// extra is absent.
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,
					-1);
			Toast.makeText(Main.context,
					"Battery LOW...Battery Level = " + level, Toast.LENGTH_SHORT)
					.show();
			break;
		case 2:
			Toast.makeText(Main.context, "Battery Level OK ",
					Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(Main.context, "Battery Power Connected ",
					Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}

	}

}
