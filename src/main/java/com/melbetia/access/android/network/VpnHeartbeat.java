/*
 * Reports whether the VPN heartbeat address read from PolicyStore answers, and keeps the latest
 * outcome in the static reachable flag. isVpnAlive fetches the address, check wraps probeUrl and
 * turns an IOException into false, and probeUrl either pings a bare host or sends a GET to a URL.
 * Only a ping reply within the timeout, or a 200 response, counts as alive.
 */
package com.melbetia.access.android.network;

import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.utils.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/*
 * Checks whether the VPN heartbeat address stored in the policy answers,
 * either by a ping or by an HTTP/S GET request.
 */
public class VpnHeartbeat {

	/**
	 * Latest probe result, written by isVpnAlive and check; a missing or empty address leaves it
	 * unchanged.
	 */
	static boolean reachable = false;

	/**
	 * Used as the ping wait and as both the connect and the read timeout of the GET, 10 seconds
	 * each.
	 */
	private static int timeoutMillis = 10000;

	public static  boolean isVpnAlive() {

		String vpnHeartbeat = "";

		vpnHeartbeat = PolicyStore.getVpnHeartbeatUrl();

		AppLogger.logInfo("heart", "VPN heartbeat url from DB: " + vpnHeartbeat);

		if (vpnHeartbeat != null && vpnHeartbeat.length() > 0) {
			reachable = check(vpnHeartbeat);
			return reachable;
		}
		return false;

	}

	/**
	 * An IOException from probeUrl, such as an unknown host on the ping path, is logged, and false
	 * is returned.
	 */
	private static boolean check(String address) {
		try {

			reachable = probeUrl(address);

		} catch (IOException e) {
			reachable = false;
			AppLogger.logError("URL EXCEPTION", "" + e);
			
			e.printStackTrace();
		}
		
		
		return reachable;
	}

	
	
	private static boolean probeUrl(String vpnHeartbeat) throws IOException {
		HttpURLConnection conn = null;

		boolean alive = false;

		// Addresses without a scheme are pinged, the others are requested over HTTP/S
		if (!(vpnHeartbeat.contains("http")) && !(vpnHeartbeat.contains("https"))) {
			AppLogger.logInfo("heart", "PING.............");
			InetAddress inet = InetAddress.getByName(vpnHeartbeat);
			// isReachable uses an ICMP echo or a TCP connection to the echo port, depending on
			// privileges.
			alive = inet.isReachable(timeoutMillis);

		}

		else {

			AppLogger.logInfo("heart", "HTTP/S connection.............");
			try {
				URL url = new URL(vpnHeartbeat);
				
				// Both branches store the connection in the same HttpURLConnection variable, so
				// the rest of the code treats http and https alike.
				if((url.getProtocol().toLowerCase()).equals("https")){
					conn = (HttpsURLConnection) url.openConnection();
				} else {
					
					conn = (HttpURLConnection) url.openConnection();
				}
				

				conn.setRequestProperty("User-Agent", "Android Application:");
				conn.setReadTimeout(timeoutMillis);
				conn.setConnectTimeout(timeoutMillis);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				InputStream stream = null;
				try {
					conn.connect();
					stream = conn.getInputStream();

				} catch (ConnectException e) {
					AppLogger.logError("Error","ConnectException... Cannot connect.. i.e. VPN disconnected.. !!!!");
					// A refused connection returns false at once; the finally block still
					// disconnects.
					return false;
				}

				// getInputStream has already thrown for 4xx and 5xx statuses, which lands in the
				// IOException catch below. Any other status reaches this check, but only 200
				// counts; for example 204 gives false.
				if (conn.getResponseCode() == 200) {
					AppLogger.logInfo("Response","getResponseCode == 200");

					AppLogger.logInfo("RESPONSE:", "" + stream);

					alive = true;
				}
				stream.close();

			}

			catch (MalformedURLException me) {
				AppLogger.logError("Error","URL malformed ERROR !!!!");
				me.printStackTrace();
			} catch (SocketTimeoutException e) {
				AppLogger.logError("Error","Socket Timeout ERROR !!!!");
				e.printStackTrace();
			} catch (IOException e) {
				// Timeouts and other I/O failures on this path are logged and leave alive false
				// instead of propagating, so check only sees exceptions from the ping path.
				AppLogger.logError("Error","IOException ERROR !!!!");
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

		}
		return alive;
	}

}
