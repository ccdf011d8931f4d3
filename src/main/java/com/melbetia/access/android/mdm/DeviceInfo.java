/*
 * Gathers identity, build and network facts about the device into a ConnectivityState and, once
 * the device is activated, sends them to a server on a background thread. collectDeviceInfo calls
 * the small getters and fills the record. sendDeviceInfo then takes one of two routes: a JSON
 * object sent as operation 41 through EventSendThread, or form parameters posted by
 * HttpUploadThread. The single instance registers itself on notification chain 3 when it is first
 * created. handle reacts to event 41 by logging when the operation reports progress 1.
 */
package com.melbetia.access.android.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.utils.AppLogger;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements EventHandler{

	/**
	 * Created lazily by getInstance. The private constructor adds the instance to the chain, so
	 * registration happens once, at creation.
	 */
	private static DeviceInfo deviceInfo;
	private HandlerChain notifier;

	public static  DeviceInfo getInstance(){
		if(deviceInfo == null){
			deviceInfo = new DeviceInfo();
		}
		return deviceInfo;

	}

	private DeviceInfo() {
		registerNotifier();
	}

	private String installState = "UNINSTALLED";

	// Turns the address into dotted form and reverses the order of its octets
	private String reverseIpAddress(int ipAddress) {
		InetAddress address;
		try {
			address = InetAddress.getByAddress(BigInteger.valueOf(ipAddress).toByteArray());

			String hostAddress = address.getHostAddress();

			AppLogger.logDebug("DeviceInfo" , "host address = " + address.getHostAddress());


			String[] hostComponents = hostAddress.split("\\.");

			String hostReversed = "";

			for (int i = hostComponents.length -1 ; i >= 0 ; i --) {

				hostReversed += hostComponents[i];

				if (i != 0) {
					hostReversed +=  "."; 
				}

			}

			AppLogger.logDebug("DeviceInfo" , "host address reversed = " + hostReversed);

			return hostReversed;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	
	private String getAndroidId() {
		// Returns the secure-settings Android ID, which is logged and sent as the device UUID.
		return Settings.Secure.getString(Main.context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 	
	}
	
private String getSerialNumber() {

	return Build.SERIAL;
}


private String getImei() {

	// A SecurityException, thrown when the phone-state permission is missing, is caught and
	// reported as null, the same as a device with no ID.
	TelephonyManager telephonyManager = (TelephonyManager) Main.context.getSystemService(Context.TELEPHONY_SERVICE);
	String imei;
	try {
		imei = telephonyManager.getDeviceId();
	} catch (SecurityException e) {
		e.printStackTrace();
		imei = null;
	}

	if (imei == null) {
		return null; }
	else {
		return imei;
	}						        
}



private boolean isRoaming() {

	ConnectivityManager conMgr = (ConnectivityManager) Main.context.getSystemService(Context.CONNECTIVITY_SERVICE);

	if (conMgr != null) {
		// Only the active network is checked for roaming. No active network, or no
		// ConnectivityManager, gives false.
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

		if (netInfo != null) {
			if (netInfo.isRoaming()) {
				return true; }
		}
	}

	return false;
}



private boolean isMobileDataEnabled() {

	ConnectivityManager conMgr = (ConnectivityManager) Main.context.getSystemService(Context.CONNECTIVITY_SERVICE);

	if (conMgr != null) {
		// Reflects whether the mobile network is connected or connecting right now, not a user
		// setting. Devices without a mobile network report false.
		NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (mobileInfo != null) {
			return mobileInfo.isConnectedOrConnecting();
		}
	}

	return false;
}

private boolean isWifiEnabled() {
	
	boolean isWifiEnabled = false;
	
	WifiManager wifiManager = (WifiManager) Main.context.getSystemService(Context.WIFI_SERVICE);
	

	if (wifiManager != null) {
		AppLogger.logDebug("DeviceInfo" , " wifi enabled = " + wifiManager.isWifiEnabled());
		isWifiEnabled = wifiManager.isWifiEnabled();
	}
	
	return isWifiEnabled;
	

}
private String getWifiMacAddress() {
	
	WifiManager wifiManager = (WifiManager) Main.context.getSystemService(Context.WIFI_SERVICE);
		
	String wifiMacAddress = null;		

	if (wifiManager != null) {
		
		WifiInfo wifiConnectionInfo = wifiManager.getConnectionInfo();
		
		if (wifiConnectionInfo != null) {
			wifiMacAddress = wifiConnectionInfo.getMacAddress();	
		}
	}
	
	return wifiMacAddress;
		

}
private String getWifiSsid() {
	
	WifiManager wifiManager = (WifiManager) Main.context.getSystemService(Context.WIFI_SERVICE);

	String wifiSsid = null;
	

	if (wifiManager != null) {
		
		WifiInfo wifiConnectionInfo = wifiManager.getConnectionInfo();
		
		if (wifiConnectionInfo != null) {
			wifiSsid = wifiConnectionInfo.getSSID();
		}
		

	}
	
	return wifiSsid;

}
private String getVpnStatus() {
	
	String vpnStatus = null;
	// Picks one of two localized strings from the shared Main.vpnConnected flag at the time of the
	// call.
	if (Main.vpnConnected) {
		vpnStatus = Main.context.getString(R.string.vpn_status_connected);
	}
	else {
		vpnStatus = Main.context.getString(R.string.vpn_status_disconnected);
	}
	
	return vpnStatus;
	
}

private String getProductName() {
	return android.os.Build.PRODUCT;
	}

private String getBuildFingerprint() {
	return android.os.Build.FINGERPRINT;
	}


private DhcpInfo getDhcpInfo() {

	// Stays null when no WifiManager is available, and collectDeviceInfo then leaves the DNS,
	// gateway and server address fields unset.
	DhcpInfo d = null;
	
	WifiManager wifiManager = (WifiManager) Main.context.getSystemService(Context.WIFI_SERVICE);
	
	if (wifiManager != null) {
		 d = wifiManager.getDhcpInfo();
	}
	
	return d;
}



private ConnectivityState collectDeviceInfo() {

	// Several fields carry values other than their names suggest. ssid holds the Android version,
	// carrierName the manufacturer, dnsSecondary the model and bssid the device name. connected
	// holds whether Wi-Fi is enabled and wifi whether mobile data is up. subnetMask holds the
	// Wi-Fi SSID, signalStrength the build fingerprint and transportType the product name.
	// sendDeviceInfo and HttpUploadThread read the fields with this mapping.
	ConnectivityState devData = new ConnectivityState();

	// An exception stops the filling partway through, and the partly filled record is still
	// returned.
	try {
		// Phone Unique Device ID : Device UUID
		devData.hostName = getAndroidId();
		devData.ssid = getAndroidVersion();
		devData.carrierName = getManufacturer();
		devData.dnsSecondary = getModelName();
		devData.bssid = getDeviceName();

		devData.simSerial = getSerialNumber();
		devData.imei = getImei();
		devData.roaming = isRoaming();
		devData.connected = isWifiEnabled();
		devData.wifi = isMobileDataEnabled();
		devData.macAddress = getWifiMacAddress();
		devData.connectionState = getVpnStatus();
		devData.subnetMask = getWifiSsid();

		DhcpInfo d = getDhcpInfo();
		
		if (d != null) {
			devData.dnsServer = reverseIpAddress(d.dns1);
			devData.gateway = reverseIpAddress(d.gateway);
			// The DHCP server address is stored in the ipv6Address field.
			devData.ipv6Address = reverseIpAddress(d.serverAddress);
		}
		devData.signalStrength = getBuildFingerprint();;
		devData.transportType = getProductName();
		

		AppLogger.logDebug("MDMDeviceInfo", " Android ID ( UUID) ="  + devData.hostName);
		AppLogger.logDebug("MDMDeviceInfo", " androidVersion ="  + devData.ssid);
		AppLogger.logDebug("MDMDeviceInfo", " deviceManufacturer ="  + devData.carrierName);
		AppLogger.logDebug("MDMDeviceInfo", " deviceModelName ="  + devData.dnsSecondary);
		AppLogger.logDebug("MDMDeviceInfo", " deviceName ="  + devData.bssid);
		AppLogger.logDebug("MDMDeviceInfo", " imeiNumber ="  + devData.imei);
		AppLogger.logDebug("MDMDeviceInfo", " isRoaming ="  + devData.roaming);
		
		AppLogger.logDebug("MDMDeviceInfo", " isWifiEnabled ="  + devData.connected);
		AppLogger.logDebug("MDMDeviceInfo", " wifiMacAddress ="  + devData.macAddress);
		AppLogger.logDebug("MDMDeviceInfo", " marbleVPNStatus ="  + devData.connectionState);
		AppLogger.logDebug("MDMDeviceInfo", " deviceBuildVersion ="  + devData.signalStrength);
		AppLogger.logDebug("MDMDeviceInfo", " deviceProductName ="  + devData.transportType);


	}   catch (Exception e) {
		e.printStackTrace();
	}
	
	return devData;
	

}

@Override
public int handle(int eventId, Object eventData) {
	// Returns 3 for any event other than 41 and 2 for event 41. For event 41 the data is cast to
	// Operation, and a progress of 1 is logged as sent.
	int status = 3;

	switch(eventId){
	case 41:
		status = 2;
		Operation op = (Operation) eventData;
		if(op.getProgress() == 1){
			AppLogger.logDebug("DeviceInfo_EventNotify","device info sent ");
		}
		break;
	}
	return status;
}

public String getEncryptionStatusName(int status) {

	String encryptionStatusName = null;


	// A status code that matches no case yields null.
	switch (status) {

	case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED :

		encryptionStatusName = "ENCRYPTION_STATUS_UNSUPPORTED ";
		break;

	case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE :

		encryptionStatusName = "ENCRYPTION_STATUS_INACTIVE";
		break;

	case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING :

		encryptionStatusName = "ENCRYPTION_STATUS_ACTIVATING";
		break;

	case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE :

		encryptionStatusName = "ENCRYPTION_STATUS_ACTIVE";
		break;


	}

	return encryptionStatusName;

}

public String getDeviceName() {


	// The two parts are joined with no separator, so manufacturer "Acme" and model "X1" give
	// "AcmeX1".
	String deviceName = getManufacturer() + getModelName(); 
	return deviceName;

}

public String getAndroidVersion() {

	String androidVersion;

	androidVersion  =  android.os.Build.VERSION.RELEASE;

	return androidVersion;
}

public String getManufacturer() {

	String manufacturer;

	manufacturer = android.os.Build.MANUFACTURER;

	return manufacturer;
}

public String getModelName() {

	String modelName;

	modelName =  android.os.Build.MODEL;

	return modelName;
}

public void sendDeviceInfo() {
	
	
	// Nothing is collected or sent until the device is marked activated.
	if (PolicyStore.isDeviceActivated()) {

		ConnectivityState devData = collectDeviceInfo();
		
		// Main.uploadToServer chooses the route: a JSON operation when true, the form post when
		// false.
		if (Main.uploadToServer) {

			JSONObject jsonObject = new JSONObject();


			// A JSONException stops adding keys, but the thread below still sends whatever was
			// added so far.
			try {
				// Phone Unique Device ID : Device UUID
				jsonObject.put("device_uuid",devData.hostName);

				// Device Name and Model
				jsonObject.put("device_name_change",devData.bssid);
				jsonObject.put("device_model_name",devData.dnsSecondary);
				jsonObject.put("device_os_version",devData.ssid);

				// Device Serial number, IMEI 
				jsonObject.put("device_serial_number",devData.simSerial);
				jsonObject.put("imei",devData.imei);

				// Roaming Settings 
				if (devData.roaming) {
					jsonObject.put("device_data_roaming", "1");
				}
				else {
					jsonObject.put("device_data_roaming", "0");
				}

				// Wi-Fi is Enabled
				if (devData.connected) {
					jsonObject.put("wifienabled", "1");
				}
				else {
					jsonObject.put("wifienabled", "0");
				}

				// Mobile Network Enabled ?


				if (devData.wifi) {
					jsonObject.put("device_mobilenetwork_enabled", "1");
				}
				else {
					jsonObject.put("device_mobilenetwork_enabled", "0");
				}

				// add device wi-fi MAC address, SSID
				jsonObject.put("device_wifi_mac_address",devData.macAddress);
				jsonObject.put("device_wifi_ssid",devData.subnetMask);

				jsonObject.put("device_vpn_status",devData.connectionState);


				jsonObject.put("device_build_version",devData.signalStrength);
				jsonObject.put("device_product_name",devData.transportType);


			} catch (JSONException e) {
				e.printStackTrace();
			}


			// Sending runs on a new thread so the caller is not blocked on the network.
			EventSendThread thread = new EventSendThread(this, jsonObject);
			thread.start();
		}
		else {
		HttpUploadThread uploadThread = new HttpUploadThread(this,devData);
		
		uploadThread.start();
		
		}
		
	}
	
}



public void registerNotifier(){
		// Gets chain 3 and adds this instance with the value 1000. It is called once, from the
		// constructor.
		this.notifier = ChainRegistry.getChain(3);
		notifier.addHandler(this, 1000);
}

public int getSdkVersion() {
	int sdkVersion = android.os.Build.VERSION.SDK_INT;
	return sdkVersion;
}


}
