package com.melbetia.access.android.controller;

import com.melbetia.access.android.mdm.ConnectivityState;
import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.utils.AppLogger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends device events to the server. Report 7 asks for the risk check (op64, answered with
 * risk_score_actions on chain 3, event 64); every other report becomes one event object, sent as
 * a one-element array in op54 set_device_event through the offline queue (stored as DEVICE_EVENT).
 * Types: 1 location, 2 battery, 3 connectivity, 4 VPN, 5 location provider, 6 mdm, 8 storage
 * encryption, 9 passcode.
 */
public class DeviceReporter {
    private static DeviceReporter instance;

    private DeviceReporter() {
    }

    public static synchronized DeviceReporter getInstance() {
        if (instance == null) {
            instance = new DeviceReporter();
        }
        return instance;
    }

    public void sendReport(int type, Object data) {
        if (type == 7) {
            ServerCommunicator.getInstance().sendOperationNow(64, null);
            return;
        }
        JSONArray events;
        try {
            switch (type) {
            case 1:
                events = buildGeoLocationArray((JSONObject) data);
                break;
            case 2:
                events = buildEventArray("battery", "battery_status", data);
                break;
            case 3:
                ConnectivityState state = (ConnectivityState) data;
                events = buildEventArray("connectivity", "wifi_connected", state.connected);
                JSONObject event = events.getJSONObject(0);
                event.put("mobile_connected", state.wifi);
                event.put("roaming", state.roaming);
                event.put("ip_address", state.ipAddress);
                event.put("mac_address", state.macAddress);
                event.put("dns_server", state.dnsServer);
                event.put("gateway", state.gateway);
                break;
            case 4:
                String[] vpn = (String[]) data;
                events = buildEventArray("vpn", "vpn_status", vpn[0]);
                events.getJSONObject(0).put("vpn_client_ip", vpn[1]);
                events.getJSONObject(0).put("vpn_server_ip", vpn[2]);
                break;
            case 5:
                events = buildEventArray("location_provider", "gps_enabled", data);
                break;
            case 6:
                String[] pair = (String[]) data;
                events = buildEventArray("mdm", pair[0], pair[1]);
                break;
            case 8:
                events = buildEventArray("storage_encryption", "storage_encryption_status", data);
                break;
            case 9:
                events = buildEventArray("passcode", "passcode_present", data);
                break;
            default:
                AppLogger.logError("DeviceReporter", "unknown report type " + type);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        AppLogger.logInfo("DeviceReporter", "report " + type + ": " + events);
        ServerCommunicator.getInstance().submitOperation(54, new Object[] {events});
    }

    /**
     * One geo_location event holding the fields of LocationFetcher.buildLocationData, as a
     * one-element array (op54 events, op68/op69 event_info).
     */
    public static JSONArray buildGeoLocationArray(JSONObject locationData) {
        JSONArray events = new JSONArray();
        try {
            JSONObject event = newEvent("geo_location");
            Iterator keys = locationData.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                event.put(key, locationData.get(key));
            }
            events.put(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return events;
    }

    private static JSONArray buildEventArray(String eventType, String key, Object value) throws JSONException {
        JSONObject event = newEvent(eventType);
        event.put(key, value);
        return new JSONArray().put(event);
    }

    private static JSONObject newEvent(String eventType) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("event_type", eventType);
        event.put("event_time", System.currentTimeMillis());
        return event;
    }
}
