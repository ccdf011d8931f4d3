package com.melbetia.access.android.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the address of a location with the platform Geocoder. Blocks, so callers run it off
 * the main thread.
 */
public class AddressResolver {

    /**
     * The first address found, or null when there is none or no geocoder service.
     */
    public static Address resolve(Context context, Location location) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
