/*
 * Accepts start intents whose action equals VpnHelper.vpnStatusKey, reads the client IP, server IP
 * and status extras, and hands them to a VpnStatusThread; notifyVpnStatus sends them as report 4.
 */
package com.melbetia.access.android.mdm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melbetia.access.android.controller.DeviceReporter;
import com.melbetia.access.android.controller.vpn.VpnHelper;

public class MarbleVPNConnectivityChangeService extends Service{

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        final String intentKey = intent.getAction();
        if (intentKey != null) {
            if (intentKey.equals(VpnHelper.vpnStatusKey)) {
                // Extras missing from the intent come through as null and are reported as null.
                String localIp = intent.getStringExtra("VPN_CLIENT_IP");
                String remoteIp = intent.getStringExtra("VPN_SERVER_IP");
                String status = intent.getStringExtra("VPN_STATUS");
                VpnStatusThread vpnThread = new VpnStatusThread(this, status, localIp, remoteIp);
                vpnThread.start();
            }
        }
        return START_NOT_STICKY;

	}

	protected void notifyVpnStatus(String status, String localIp,
			String remoteIp) {
		// The report array has a fixed order: status, local address, remote address.
		String[] params = { status, localIp, remoteIp };
		DeviceReporter.getInstance().sendReport(4, params);
	}
}
