/*
 * Reacts to battery actions that arrive as start intents. Each non-null action goes to a
 * BatteryLowThread, which calls handleBatteryAction off the main thread. A low battery stops
 * feature 2 and sends a "LOW" report, and battery okay starts feature 2 again. While the service
 * lives it also keeps a BatteryLevelReceiver registered for ACTION_BATTERY_LOW, registered in
 * onCreate and removed in onDestroy.
 */
package com.melbetia.access.android.mdm;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.melbetia.access.android.FeatureRegistry;
import com.melbetia.access.android.controller.DeviceReporter;
import com.melbetia.access.android.receiver.BatteryLevelReceiver;
import com.melbetia.access.android.utils.AppLogger;

public class BatteryLevelMonitorService extends Service {

	private static Handler batteryHandler = new BatteryLevelHandler();

	private final BatteryLevelReceiver batteryReceiver = new BatteryLevelReceiver();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		AppLogger.logDebug("Battery",
				"onStartCommand of BatteryLevelMonitorService ");
		if (intent != null) {
			action = intent.getAction();

			if (action != null) {
				BatteryLowThread bThread = new BatteryLowThread(this, action);
				bThread.start();
			}
		}

		// The service is not restarted if killed, so an action lost with the process is not
		// delivered again.
		return START_NOT_STICKY;
	}

	final void handleBatteryAction(String action) {
		if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			FeatureRegistry.getInstance().stopFeature(2);
			AppLogger.logDebug("Battery", " action battery low ");
			DeviceReporter.getInstance().sendReport(2, "LOW");
		} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			// Power connected needs no handling.
		} else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
			FeatureRegistry.getInstance().startFeature(2);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_LOW));
	}
	
	@Override
	public void onDestroy(){		
		unregisterReceiver(batteryReceiver);
		super.onDestroy();
	}
	
	
}
