/*
 * Static Wi-Fi helpers that each fetch the WifiManager from Main.context before using it, so
 * callers need no setup order, but Main.context must already be set.
 */
package com.melbetia.access.android.controller;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melbetia.access.android.Main;

/**
 * Helper class for wifi management
 * 
 */
public class WifiHelper {

	/**
	 * Reassigned by every method, so refreshWifiManager only updates this field; no method reads
	 * it without fetching it first.
	 */
	private static WifiManager wifiManager = null;

	public static void enableWifi() {
		wifiManager = (WifiManager) Main.context
				.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
	}

	public static boolean isWifiDisabled() {
		wifiManager = (WifiManager) Main.context
				.getSystemService(Context.WIFI_SERVICE);
		return !wifiManager.isWifiEnabled();
	}

	public static void refreshWifiManager() {
		wifiManager = (WifiManager) Main.context
				.getSystemService(Context.WIFI_SERVICE);
	}

	public static String getMacAddress() {
		wifiManager = (WifiManager) Main.context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}


}
