/*
 * Handles package install, update and removal broadcasts, but only after PolicyStore reports the
 * device activated. Each handled event goes to ApplicationScannerService with the package name and
 * an appAction code: 0 for added or replaced, 1 for removed. For the watched VPN client package it
 * also keeps the stored VPN status in step and posts to Main.postToChain.
 */
package com.melbetia.access.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.malware.ApplicationScannerService;
import com.melbetia.access.android.utils.AppLogger;

public class ApplicationScanner extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (PolicyStore.isDeviceActivated()) {
            // The package name is the scheme-specific part of the package: data URI the system
            // attaches to these broadcasts.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            String action = intent.getAction();

            // Built against Main.context rather than the receiver's context, so Main.context must
            // already be set.
            Intent appScannerIntent = new Intent(Main.context,
                    ApplicationScannerService.class);
            appScannerIntent.putExtra("package", packageName);
            // An update delivers ADDED with EXTRA_REPLACING and also REPLACED, so both reach this
            // branch for one update.
            if (action.equals("android.intent.action.PACKAGE_ADDED") || action.equals("android.intent.action.PACKAGE_REPLACED")) {
                AppLogger.logDebug("Installation", "Application Installed " + packageName);
                appScannerIntent.putExtra("appAction", 0);
                Main.context.startService(appScannerIntent);
                if (packageName.equalsIgnoreCase("com.melbetia.openvpn.android")) {

                    PolicyStore.setVpnStatus("INSTALLED");
                    Main.postToChain(50, 1, 10);
                    VpnHelper.deleteApk();
                }
            } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
                AppLogger.logDebug("Installation", "Application UnInstalled " + packageName);
                appScannerIntent.putExtra("appAction", 1);
                Main.context.startService(appScannerIntent);
                if (packageName.equalsIgnoreCase("com.melbetia.openvpn.android")) {

                    // Connectivity is cleared along with the status, since the VPN client is gone;
                    // an update stops the client too, but leaves it installed.
                    Main.vpnConnected = false;
                    PolicyStore.setVpnConnectivity(false);
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        PolicyStore.setVpnStatus("UNINSTALLED");
                        Main.postToChain(50, 2, 10);
                    }
                }
            }
        }
    }

}
