package com.melbetia.access.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.melbetia.access.android.mdm.MarbleLocationProviderChangeService;

/**
 * Hands a location provider change to MarbleLocationProviderChangeService, with the GPS state it
 * reads (the broadcast itself does not carry it).
 */
public class LocationProviderChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Intent serviceIntent = new Intent(context, MarbleLocationProviderChangeService.class);
        serviceIntent.setAction(intent.getAction());
        serviceIntent.putExtra("isGPSProviderEnabled", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        context.startService(serviceIntent);
    }
}
