/*
 * Tracks the VPN client's connection broadcasts, acting only when VpnConfig's VPN type matches the
 * checked name, ignoring case. A broadcast with no CONNECTIVITY_STATUS only carries the client IP.
 * One with a status updates Main.vpnConnected and the stored connectivity for CONNECTED or
 * DISCONNECTED, starts MarbleVPNConnectivityChangeService when the status differs from the stored
 * one, then stores the status and posts it to Main.postToChain. Any exception is printed and ends
 * handling of that broadcast.
 */
package com.melbetia.access.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.mdm.MarbleVPNConnectivityChangeService;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.utils.AppLogger;

public class MarbleVpnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")) {
                String status = intent.getStringExtra("CONNECTIVITY_STATUS");
                boolean showmessage = false;

                if (status == null) {
                    String clientIp = intent.getStringExtra("CLIENT_IP");
                    if (clientIp != null)
                        AppLogger.logInfo("CLINET IP", clientIp);
                    // VpnHelper.clientIp is overwritten even when CLIENT_IP is missing. Storing the
                    // null status fails in saveSetting (caught there), so the stored status is kept.
                    VpnHelper.clientIp = clientIp;
                    PolicyStore.setVpnStatus(status);
                    Main.postToChain(49, status, 9);
                } else {
                    // SHOW_MESSAGE only controls whether a toast appears; a missing extra means no
                    // toast.
                    showmessage = intent.getBooleanExtra("SHOW_MESSAGE", false);
                    // The match ignores case, but the comparison with the stored status below uses
                    // equals, so a stored CONNECTED and an incoming connected count as a change.
                    if (status.equalsIgnoreCase("CONNECTED")) {
                        Main.vpnConnected = true;
                        PolicyStore.setVpnConnectivity(true);
                        if (showmessage) {
                            Toast.makeText(context, " Connected to Marble Network", Toast.LENGTH_LONG).show();
                        }
                        String previousVpnStatus = PolicyStore.getVpnStatus();
                        // With no stored status (first run) no change service starts.
                        if (previousVpnStatus != null) {
                            // Example: stored DISCONNECTED with incoming CONNECTED starts the
                            // change service; a repeated CONNECTED starts nothing.
                            if (!previousVpnStatus.equals(status)) {
                                Intent vpnStatusIntent = new Intent(context,
                                        MarbleVPNConnectivityChangeService.class);
                                vpnStatusIntent.setAction(VpnHelper.vpnStatusKey);
                                vpnStatusIntent.putExtra("VPN_STATUS", status);
                                // The client IP is whatever the last status-less broadcast left in
                                // VpnHelper.clientIp, which may be null.
                                vpnStatusIntent.putExtra("VPN_CLIENT_IP", VpnHelper.clientIp);
                                vpnStatusIntent.putExtra("VPN_SERVER_IP", VpnHelper.serverIp);
                                context.startService(vpnStatusIntent);
                            }
                        }
                    } else if (status.equalsIgnoreCase("DISCONNECTED")) {
                        Main.vpnConnected = false;
                        // Mirrors the CONNECTED branch with the flags cleared; the toast and
                        // change-service rules are the same.
                        PolicyStore.setVpnConnectivity(false);
                        if (showmessage) {
                            Toast.makeText(context, "Disconnected from Marble Network", Toast.LENGTH_LONG).show();
                        }

                        String previousVpnStatus = PolicyStore.getVpnStatus();
                        if (previousVpnStatus != null) {
                            if (!previousVpnStatus.equals(status)) {
                                Intent vpnStatusIntent = new Intent(context,
                                        MarbleVPNConnectivityChangeService.class);
                                vpnStatusIntent.setAction(VpnHelper.vpnStatusKey);
                                vpnStatusIntent.putExtra("VPN_STATUS", status);
                                vpnStatusIntent.putExtra("VPN_CLIENT_IP", VpnHelper.clientIp);
                                vpnStatusIntent.putExtra("VPN_SERVER_IP", VpnHelper.serverIp);
                                context.startService(vpnStatusIntent);
                            }
                        }
                    }
                    // Any other status value skips both branches but is still stored and posted;
                    // storing comes after the comparison so the previous value is read first.
                    PolicyStore.setVpnStatus(status);
                    Main.postToChain(49, status, 9);
                }
            }
        } catch (Exception e) {
            // Printing to standard output means failures here don't reach AppLogger.
            System.out.println(e);
        }
    }
}
