/*
 * Mutable holder for network details, with public fields set directly;
 * MarbleConnectivityChangeService fills one and sends it as report 3.
 */
package com.melbetia.access.android.mdm;

public class ConnectivityState {
	
	public String carrierName;
	public String signalStrength;
	public String ipAddress;
	public String macAddress;
	public String simSerial;
	public String imei;
	public String ipv6Address;
	public boolean roaming;
	public String dnsServer;
	public String dnsSecondary;
	public String bssid;
	public String ssid;
	public String gateway;
	public boolean connected;
	public String transportType;
	public String subnetMask;
	public String routerAddress;
	public String hostName;
	
	public String connectionState;
	public boolean wifi;
	
	/**
	 * Starts as disconnected, not roaming and not Wi-Fi; the other fields stay null until set.
	 */
	public ConnectivityState() {
		roaming = false;
		connected = false;
		connectionState = "DISCONNECTED";
		wifi = false;
	}
}
