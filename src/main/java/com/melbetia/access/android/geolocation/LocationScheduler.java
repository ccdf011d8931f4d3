package com.melbetia.access.android.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.DeviceReporter;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.utils.AppLogger;

import org.json.JSONObject;

/**
 * Feature 2 (geo location service): while enabled, and only when the policy has
 * geo_location_enabled, reports the device location (report 1) at most every 15 minutes, and
 * only when it has moved since the last report (PolicyStore lastKnownLocation).
 */
public class LocationScheduler implements LocationListener {
    private static final long interval = 900000L;
    private static LocationScheduler instance;
    private boolean enabled = false;

    private LocationScheduler() {
    }

    public static synchronized LocationScheduler getInstance() {
        if (instance == null) {
            instance = new LocationScheduler();
        }
        return instance;
    }

    public synchronized void enable() {
        if (enabled || !PolicyStore.isGeoLocationEnabled()) {
            return;
        }
        enabled = true;
        LocationManager locationManager = (LocationManager) Main.context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            AppLogger.logError("LocationScheduler", "no location permission: " + e.getMessage());
        }
        report(new LocationFetcher(Main.context).getLastLocation());
    }

    public synchronized void disable() {
        if (enabled) {
            enabled = false;
            ((LocationManager) Main.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        report(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Resolves the address and sends the report on its own thread. The position is compared and
     * kept first, so the same fix from two providers is reported once.
     */
    private void report(final Location location) {
        if (location == null) {
            return;
        }
        String position = location.getLatitude() + "," + location.getLongitude();
        if (position.equals(PolicyStore.getLastKnownLocation())) {
            return;
        }
        PolicyStore.setLastKnownLocation(position);
        new Thread() {
            @Override
            public void run() {
                JSONObject data = LocationFetcher.buildLocationData(location,
                        AddressResolver.resolve(Main.context, location));
                DeviceReporter.getInstance().sendReport(1, data);
            }
        }.start();
    }
}
