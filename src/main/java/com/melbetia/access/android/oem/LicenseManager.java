/*
 * A lazily created singleton: getInstance builds the one instance on its first call and returns it
 * afterwards. Only unregisterReceiver acts, handing the receiver to Context.unregisterReceiver;
 * registerReceiver and checkLicense have empty bodies, and isLicensed returns false.
 */
package com.melbetia.access.android.oem;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.melbetia.access.android.Main;

public class LicenseManager {

    private static LicenseManager instance;

    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    private final String keyHex = "YOUR_LICENSE_KEY";

    private final String tag = "MarbleEnterpriseLicenseManager";

    private LicenseManager() {
    }

    public void registerReceiver(final Context context, final BroadcastReceiver marbleLicenseStatusReceiver) {
    }

    public void checkLicense(final Context unregisteredContext, String appId) {

        if (Main.oemLicenseEnabled) {
        }
    }

    public void unregisterReceiver(final Context context, final BroadcastReceiver marbleLicenseStatusReceiver) {
        context.unregisterReceiver(marbleLicenseStatusReceiver);
    }

    public boolean isLicensed() {
        // Callers get false whatever checkLicense was given and whatever Main.oemLicenseEnabled
        // holds.
        return false;
    }
}
