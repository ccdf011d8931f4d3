package com.melbetia.access.android.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.melbetia.access.android.utils.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the device location from the GPS and network providers.
 */
public class LocationFetcher {
    private final LocationManager locationManager;

    public LocationFetcher(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationAvailable() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The newest last known location of the enabled providers, or null.
     */
    public Location getLastLocation() {
        Location last = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            AppLogger.logError("LocationFetcher", "no location permission: " + e.getMessage());
        }
        return last;
    }

    /**
     * latitude, longitude, accuracy (m), location_time (ms); with an address also address_line,
     * city, region, postal_code, country, country_code (missing ones left out).
     */
    public static JSONObject buildLocationData(Location location, Address address) {
        JSONObject data = new JSONObject();
        try {
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            data.put("accuracy", location.getAccuracy());
            data.put("location_time", location.getTime());
            if (address != null) {
                if (address.getMaxAddressLineIndex() >= 0) {
                    data.put("address_line", address.getAddressLine(0));
                }
                data.put("city", address.getLocality());
                data.put("region", address.getAdminArea());
                data.put("postal_code", address.getPostalCode());
                data.put("country", address.getCountryName());
                data.put("country_code", address.getCountryCode());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
