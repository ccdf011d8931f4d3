/*
 * Handles PROVIDERS_CHANGED_ACTION start intents by reading the "isGPSProviderEnabled" extra,
 * false when absent, and passing it to a LocationChangeThread. handleProviderChange always stores
 * the GPS status. Only when geolocation is enabled in PolicyStore does it also act: with GPS off
 * it stops feature 2 and sends report 5 with 0, and with GPS on it starts feature 2 and sends 1.
 */
package com.melbetia.access.android.mdm;

import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;

import com.melbetia.access.android.FeatureRegistry;
import com.melbetia.access.android.controller.DeviceReporter;
import com.melbetia.access.android.database.PolicyStore;

/**
 * Provider Change service implementation
 */
public class MarbleLocationProviderChangeService extends Service {

	Handler providerHandler = new ToastHandler(this);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action != null) {
			if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				boolean booleanExtra = intent.getBooleanExtra(
						"isGPSProviderEnabled", false);
				
				LocationChangeThread locThread = new LocationChangeThread(this, booleanExtra);
				locThread.start();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	final void handleProviderChange(boolean booleanExtra) {
		PolicyStore.setGpsProviderStatus(booleanExtra);
		boolean geo_enabled = PolicyStore.isGeoLocationEnabled();
		// With geolocation disabled, the status is still stored but no report is sent.
		if (geo_enabled) {
			if (!booleanExtra) {
				FeatureRegistry.getInstance().stopFeature(2);
				DeviceReporter.getInstance().sendReport(5, 0);
			} else {
				FeatureRegistry.getInstance().startFeature(2);
				DeviceReporter.getInstance().sendReport(5, 1);
			}
		}
	}
}
