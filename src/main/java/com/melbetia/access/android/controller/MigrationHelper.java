/*
 * Migrates the stored master key when asked for Version2. It decrypts the existing key, and if
 * that throws it resets the initial key, marks the address pending and tries once more. The plain
 * key is then stored again after a forced key replacement, and Version2 is recorded. A missing or
 * empty key counts as a new installation and is marked migrated at once. Wi-Fi is enabled for the
 * decryption only if it was disabled, and keyGuardHeld makes the release step refresh the Wi-Fi
 * manager only in that case.
 */
package com.melbetia.access.android.controller;

import android.util.Log;

import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.dataencryption.MasterKeyManager;

import java.io.UnsupportedEncodingException;

public class MigrationHelper {
    /**
     * True only while this class itself has switched Wi-Fi on.
     */
    private static boolean keyGuardHeld;

    private static boolean migrateOne() {
        String decryptedKey;
        Log.i("MIGRATION", "In MigrateOne");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String masterKey = PolicyStore.getMasterKey();
        if (masterKey == null || masterKey.equals("")) {
            PolicyStore.setMigrationVal("Version2");
            Log.i("MIGRATION", "New installation. No Need to migrate .Version 1 set");
            return true;
        }
        acquireKeyGuard();
        try {
            // With an existing key, the two sleeps block the caller for about 8.3 seconds in all.
            Thread.sleep(8000);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        try {
            Log.i("MIGRATION", "Before Decrypting Masterkey");
            decryptedKey = MasterKeyManager.getInstance().decrypt(masterKey);
            Log.i("MIGRATION", "Decryption Success using regular flow");
        } catch (Exception e3) {
            Log.i("MIGRATION", "Exception Decrypting Masterkey");
            MasterKeyManager.getInstance().resetInitialKey();
            MasterKeyManager.getInstance().markAddressPending();
            Log.i("MIGRATION", "Decrypting using Hardcoded macaddress String");
            try {
                decryptedKey = MasterKeyManager.getInstance().decrypt(masterKey);
                Log.i("MIGRATION", "Decryption Success using Hardcoded macaddress String");
            } catch (Exception e4) {
                Log.i("MIGRATION", "Exception Decrypting using Hardcoded macaddress String");
                e4.printStackTrace();
                releaseKeyGuard();
                // Both attempts failed: Wi-Fi is released and Version2 is not recorded.
                return false;
            }
        }
        try {
            // ISO-8859-1 maps each char 0 to 255 to one byte, so the decrypted string becomes the
            // raw key bytes unchanged.
            byte[] bytes = decryptedKey.getBytes("ISO-8859-1");
            // Wi-Fi is released before the new key is stored.
            releaseKeyGuard();
            MasterKeyManager.getInstance().forceReplacement(true);
            MasterKeyManager.getInstance().resetInitialKey();
            MasterKeyManager.getInstance().storeMasterKey(bytes);
            Log.i("MIGRATION", "Stored new encrypted Masterkey");
            PolicyStore.setMigrationVal("Version2");
            Log.i("MIGRATION", "Success");
            return true;
        } catch (UnsupportedEncodingException e5) {
            e5.printStackTrace();
            return false;
        }
    }

    public static boolean migrate(String versionNumber) {
        // Any other version is reported as success without work; a null versionNumber throws.
        return versionNumber.equals("Version2") ? migrateOne() : true;
    }

    private static void releaseKeyGuard() {
        if (keyGuardHeld) {
            keyGuardHeld = false;
            WifiHelper.refreshWifiManager();
        }
    }

    private static void acquireKeyGuard() {
        if (WifiHelper.isWifiDisabled()) {
            keyGuardHeld = true;
            WifiHelper.enableWifi();
        }
    }
}
