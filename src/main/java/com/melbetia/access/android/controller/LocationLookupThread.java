/*
 * Background thread that sends the login request, with a location if one is available. With a
 * location, it resolves an address, builds a geolocation JSON array and sends operation 69 with
 * the login string and that array. Without one, it sends operation 9 with just the login string.
 * LoginController passes the double-hashed password as that string, and its handle method treats 9
 * and 69 the same way.
 */
package com.melbetia.access.android.controller;

import android.location.Address;
import android.location.Location;

import com.melbetia.access.android.geolocation.AddressResolver;
import com.melbetia.access.android.geolocation.LocationFetcher;
import com.melbetia.access.android.network.ServerCommunicator;

import org.json.JSONArray;

class LocationLookupThread extends Thread {

    final LoginController controller;
    private final Location location;
    private final String username;

    LocationLookupThread(LoginController loginController, Location loc, String login)
    {
        this.controller = loginController;
        this.location = loc;
        this.username = login;
    }

    @Override
    public void run() {
        if(location != null) {
            // Address resolution and the send both run on this worker thread, not on the caller's.
            Address address = AddressResolver.resolve(controller.activity, location);
            JSONArray tpmLocData = DeviceReporter.buildGeoLocationArray(
                    LocationFetcher.buildLocationData(location, address));

            ServerCommunicator
                    .getInstance()
                    .sendOperationNow(
                            69, new Object[] {username, tpmLocData});
        } else {
            ServerCommunicator
                    .getInstance()
                    .sendOperationNow(9,
                            new Object[] {username});
        }
    }
}
