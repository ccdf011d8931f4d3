/*
 * Posts part of the collected device data as form parameters to a PHP endpoint on a background
 * thread. This is the route DeviceInfo takes when Main.uploadToServer is false. Boolean fields are
 * sent as "1" or "0".
 */
package com.melbetia.access.android.mdm;

import com.melbetia.access.android.GcmRegistrationManager;

import java.util.HashMap;
import java.util.Map;

class HttpUploadThread extends Thread {
	private final ConnectivityState deviceData;
	final DeviceInfo deviceInfo;

	HttpUploadThread(DeviceInfo deviceInfo, ConnectivityState deviceData) {
		super();
		this.deviceInfo = deviceInfo;
		this.deviceData = deviceData;
	}
	
	@Override
	public void run(){
		
		
// Unlike the JSON route, this one omits the device UUID, OS version, SSID, build fingerprint and
// product name.
Map<String,String> params = new HashMap<String,String>();
		
		
		// Device Name and Model
		params.put("device_name_change",deviceData.bssid);
		params.put("device_model_name",deviceData.dnsSecondary);
		
		
		// Serial number, IMEI 
		params.put("device_serial_number",deviceData.simSerial);
		params.put("imei",deviceData.imei);
		
		// Roaming Settings 
		if (deviceData.roaming) {
			params.put("device_data_roaming", "1");
		}
		else {
			params.put("device_data_roaming", "0");
		}
		
		
		// Wi-Fi is Enabled
		if (deviceData.connected) {
			params.put("wifienabled", "1");
		}
		else {
			params.put("wifienabled", "0");
		}
		
		// Mobile Network Enabled ?
		
		
		if (deviceData.wifi) {
			params.put("device_mobilenetwork_enabled", "1");
		}
		else {
			params.put("device_mobilenetwork_enabled", "0");
		}
		
		// add device wi-fi MAC address
		params.put("device_wifi_mac_address",deviceData.macAddress);
		
		params.put("device_vpn_status",deviceData.connectionState);
		
		
		// The host comes from the marble.php.host system property and falls back to a fixed
		// default when the property is unset.
		String loc = "http://" + System.getProperty("marble.php.host", "203.0.113.165") + "/gcm_php_server/deviceinfo.php";
		
		GcmRegistrationManager.getInstance().postToUrl(loc, params);
		
	}

}
