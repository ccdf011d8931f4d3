/*
 * Turns CONNECTIVITY_ACTION start intents into a network report, handing each one to a
 * ConnectivityChangeThread. handleConnectivityChange builds a ConnectivityState from the active
 * network, the Wi-Fi and DHCP data and telephony roaming. It sends that snapshot as report 3, then
 * posts a connected-or-connecting flag with 72 and 16 to Main's chain. Nothing is reported when
 * the connectivity service is unavailable.
 */
package com.melbetia.access.android.mdm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.DeviceReporter;
import com.melbetia.access.android.utils.AppLogger;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class MarbleConnectivityChangeService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (action != null) {
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					ConnectivityChangeThread connectThread = new ConnectivityChangeThread(this, action);
					connectThread.start();
				}
			}
		}
		// The service is not restarted when killed, so a missed change waits for the next
		// broadcast.
		return START_NOT_STICKY;

	}
	    
	
	// Converts an int address into dotted form with the octets reversed.
	private String toReversedAddress(int addressInBytes) {
		String reversedAddress = null;

		try {
			InetAddress inetAddress = InetAddress.getByAddress(BigInteger
					.valueOf(addressInBytes).toByteArray());
			String hostAddress = inetAddress.getHostAddress();
			AppLogger.logDebug("DeviceInfo", "host address = "
					+ inetAddress.getHostAddress());
			String[] parts = hostAddress.split("\\.");
			reversedAddress = "";
			for (int i = (parts.length - 1); i >= 0; i--) {
				reversedAddress += parts[i];
				if (i != 0) {
					reversedAddress += ".";
				}
			}
			AppLogger.logDebug("DeviceInfo", "host address reversed = "
					+ reversedAddress);
		} catch (UnknownHostException ex) {
			reversedAddress = null;
			ex.printStackTrace();
		}
		return reversedAddress;
	}

	/*
	 * Reports the current connectivity state and sends the network state event.
	 */

	void handleConnectivityChange(String action) {
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// check network connectivity
			ConnectivityState connState = new ConnectivityState();
			ConnectivityManager connectivityManager = (ConnectivityManager) Main.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				
				NetworkInfo activeNetwork = connectivityManager
						.getActiveNetworkInfo();
				
				if (activeNetwork != null) {
					// network connectivity is available
					int type = activeNetwork.getType();
					if (type == ConnectivityManager.TYPE_WIFI) {
						// Only the Wi-Fi branch fills the MAC, IP, DNS and gateway fields.
						connState.connected = activeNetwork.isConnected();
						WifiManager wifiManager = (WifiManager) Main.context
								.getSystemService(Context.WIFI_SERVICE);
						if (wifiManager != null) {
							WifiInfo connectionInfo = wifiManager
									.getConnectionInfo();
							if (connectionInfo != null) {
								connState.macAddress = connectionInfo
										.getMacAddress();
								connState.ipAddress = toReversedAddress(connectionInfo
										.getIpAddress());
							}
							DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
							if (dhcpInfo != null) {
								connState.dnsServer = toReversedAddress(dhcpInfo.dns1);
								connState.gateway = toReversedAddress(dhcpInfo.gateway);
							}
						}
					} else if (type == ConnectivityManager.TYPE_MOBILE) {
						connState.connected = false;
						connState.wifi = true;
						connState.roaming = activeNetwork.isRoaming();
					}
				} else {
					// no network available
					connState.roaming = false;
					connState.connected = false;
				}
				
				// Telephony can only raise the roaming flag, so roaming ends true if either the
				// active network or the telephony service reports it.
				TelephonyManager telmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				
				if(telmgr.isNetworkRoaming()){
					connState.roaming = true;
				}
				
				// Sent for every connectivity change, including loss, and before the flag is
				// posted.
				DeviceReporter.getInstance().sendReport(3, connState);
				if (activeNetwork == null) {
					Main.postToChain(72, false, 16);
				} else {
					// A network that is still connecting is posted as true; no active network
					// posts false.
					boolean connected = activeNetwork
							.isConnectedOrConnecting();
					Main.postToChain(72, connected, 16);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	

}
