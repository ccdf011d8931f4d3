/*
 * Routes VPN state checks, connect and disconnect to one of two mechanisms chosen by VpnConfig's
 * type string. Two types are driven by launching URI intents at an external client app, while one
 * type goes through the OpenVpnController singleton and its bound service. getVpnState gates
 * disconnect, and on the service path it also runs the version check and bind-intent lookup that
 * set the flags OpenVpnController checks before binding. connect builds the profile text, either a
 * plain asset or a decrypted asset with the client certificate and key spliced in, and hands it to
 * sendProfile. Static fields hold shared state, such as the server IP that status broadcasts read.
 */
package com.melbetia.access.android.controller.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.activation.Activator;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.dataencryption.DataEncryptor;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;

public class VpnHelper {
    /**
     * Set by getVpnPackage and returned unchanged when no branch there assigns it.
     */
    private static String vpnPackage = "";
    /**
     * The service type needs at least this API level in isConfigured; below it, the URI types
     * choose a device-specific package.
     */
    private static int minSdkVersion = 14;
    private static String profileFileName = "MarbleVPN.ovpn";
    private static String profileName = "MarbleVPN";
    /**
     * Computed once, when the class loads, from Main.dataDirPath, so a later change to dataDirPath
     * is not seen here.
     */
    private static String profilePath = Main.dataDirPath + File.separator + profileFileName;
    private static String errorNoServerIp = "error_no_server_ip";
    private static String errorNone = "no_error";
    /**
     * Set by isSupported from Build.MANUFACTURER and read by getVpnPackage, so isSupported must
     * run first for the device-specific choice to apply.
     */
    public static String manufacturer = "";
    public static int status = 0;
    public static int stateDisconnected = 1;
    public static int stateConnected = 2;
    /**
     * Compared with Main.vpnAuthMode in connect to pick the profile source.
     */
    public static int modeUserPass = 1;
    public static int modeCertFile = 2;
    private static String encryptedProfileName = "encryptedOVPN.ovpn";
    /**
     * Intent action for the status-change service that OpenVpnController.handleStatus starts.
     */
    public static String vpnStatusKey = "vpnstatus";
    /**
     * Both are sent as extras with each status change; serverIp is set by connect from the first
     * configured address.
     */
    public static String clientIp = null;
    public static String serverIp = null;


    /**
     * Return values of getVpnState; they reuse the numbers 1 to 4 independently of the connection
     * states above.
     */
    public static int stateUnavailable = 1;
    public static int stateAvailable = 2;
    public static int stateNotConfigured = 3;
    public static int stateNotBound = 4;

    /**
     * For the URI types, asks the package manager whether any activity resolves the disconnect
     * URI. For the service type, it first relies on the stored status string and probes the
     * receiver activity only when none is stored, then runs the version check and the bind-intent
     * lookup. Any other type gives stateUnavailable.
     */
    public static int getVpnState(Context context) {
        Intent intent = new Intent();


        if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco") ||
                VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco_ssl")) {
            // Only resolution is tested here; the intent is never launched.
            intent.setData(Uri.parse("anyconnect:disconnect"));
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                return stateUnavailable;
            } else {
                return stateAvailable;
            }
        }

        else if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey"))
        {
            String status = PolicyStore.getVpnStatus();
            boolean isReceiverInstalled;
            // On the first probe a found receiver is remembered as "INSTALLED", so later calls
            // skip the lookup; a missing one stores nothing and is probed again next time.
            if (status == null) {
                isReceiverInstalled = OpenVpnController.isReceiverInstalled();
                if (isReceiverInstalled) {
                    PolicyStore.setVpnStatus("INSTALLED");
                }
            } else if (status.equals("UNINSTALLED")) {
                isReceiverInstalled = false;
            } else {
                isReceiverInstalled = true;
            }

            if (!isReceiverInstalled) {
                return stateUnavailable;
            } else {
                // Order matters: checkLegacyApi sets the flag that resolveBindIntent reads, and
                // resolveBindIntent's signature search sets the ready and available flags that
                // OpenVpnController's bind and stop calls require.
                if (!OpenVpnController.checkLegacyApi()) {
                    return stateNotConfigured;
                } else if (!OpenVpnController.getInstance().resolveBindIntent()) {
                    return stateNotBound;
                } else {
                    return stateAvailable;
                }

            }

        }
        return stateUnavailable;

    }

    /**
     * Opens the PKCS#12 bytes stored in PolicyStore with the stored password and rebuilds the key
     * under the first alias as an RSA PrivateKey from its PKCS#8 encoding. Any failure, such as a
     * wrong password, no alias or a non-RSA key, is printed and yields null.
     */
    public static PrivateKey loadPrivateKey() {
        PrivateKey privateKey = null;
        try {

            String password = PolicyStore.getPkcsPassword();

            final KeyStore p12Storage = KeyStore.getInstance("pkcs12");
            final byte[] p12 = PolicyStore.getAuthP12();

            // KeyStore.load takes a stream, so the p12 bytes are wrapped in one
            p12Storage.load(new ByteArrayInputStream(p12), password.toCharArray());

            // Only the first alias is used; any further entries in the store are ignored.
            String alias = (String) p12Storage.aliases().nextElement();
            Key key = p12Storage.getKey(alias, password.toCharArray());
            p12Storage.getCertificate(alias);

            // Round-trips the key through its PKCS#8 encoding, so the result comes from an RSA
            // KeyFactory.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key.getEncoded());
            KeyFactory kf = KeyFactory.getInstance("RSA");
            privateKey = kf.generatePrivate(keySpec);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    public static void setStatus(int newStatus) {
        status = newStatus;
    }

    /**
     * Does nothing when no type is configured or getVpnState reports unavailable. The URI path
     * fires the disconnect URI and marks the VPN down at once, without waiting for the client to
     * report. The service path asks OpenVpnController to stop and leaves the flags to its status
     * callback.
     */
    public static void disconnect(Activity parent) {
        if (VpnConfig.getInstance().getVpnType() == null || VpnConfig.getInstance().getVpnType().equals("")) {
            return;
        }

        // On the service path this also runs the version check and signature search that stopVpn
        // relies on.
        if (getVpnState(Main.context) == VpnHelper.stateUnavailable) {
            return;
        }


        if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco") ||
                VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco_ssl")) {
            Intent intent = new Intent();
            try {
                intent.setData(Uri.parse("anyconnect:disconnect"));
                // Lets the activity start from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Main.context.startActivity(intent);
                // The flags are cleared only if startActivity did not throw; after an exception
                // they keep their old values.
                Main.vpnConnected = false;
                PolicyStore.setVpnConnectivity(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")) {
            OpenVpnController.getInstance().stopVpn();
        }
    }


    /**
     * ipAddresses serves only the URI path, as the host; the service path reads its addresses from
     * VpnConfig. Unlike disconnect, no availability check is done here.
     */
    public static void connect(Activity parent, String ipAddresses) {

        if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco") ||
                VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco_ssl")) {

            Intent intent = new Intent();
            try {
                String host = ipAddresses;
                String uri = "anyconnect:connect?name=" + profileName + "&host=" + host;
                String username = PolicyStore.getVpnUserName();
                // A null or empty username leaves the prefill parameter out.
                if (username != null && !username.equals("")) {
                    uri = uri + "&prefill_username=" + URLEncoder.encode(username, "UTF-8");
                }
                intent.setData(Uri.parse(uri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Main.context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")) {
            try {
                String profile = "";
                String[] ipList = VpnConfig.getInstance().getIpAddresses();

                // User/password mode sends the profile asset as read, without adding a port or
                // server address.
                if (Main.vpnAuthMode == modeUserPass) {
                    Activator.getInstance().getVPNUserName();
                    Activator.getInstance().getVPNPassword();
                    profile = FileUtils.readAsset(profileFileName);
                } else if (Main.vpnAuthMode == modeCertFile) {

                    // The client certificate and key are stored first if either is missing, since
                    // both are spliced into the profile below.
                    if (PolicyStore.getCbrowserKey() == null || PolicyStore.getCbrowserKey().equals("") || PolicyStore.getCbrowserCert() == null || PolicyStore.getCbrowserCert().equals(""))
                        PolicyStore.storeClientCertificate();
                    String encryptedProfile = FileUtils.readAsset(encryptedProfileName);
                    byte[] decryptedDataBytes = null;
                    String decryptedProfile = null;
                    try {
                        // The asset holds Base64 text; its decoded bytes are decrypted with the
                        // activation key and read as UTF-8.
                        byte[] encryptedDataBytes = Base64.decode(encryptedProfile.getBytes("UTF-8"), Base64.DEFAULT);
                        decryptedDataBytes = DataEncryptor.getInstance().decryptWithActivationKey(encryptedDataBytes);
                        decryptedProfile = new String(decryptedDataBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    String rawPrivateKey = PolicyStore.getCbrowserKey();
                    String rawCert = PolicyStore.getCbrowserCert();
                    if (decryptedProfile.contains("keydata")) {
                        AppLogger.logInfo("keydata", "keydata found");
                    }
                    // Every "certdata" placeholder becomes a carriage return followed by the
                    // stored certificate, and every "keydata" the same with the stored key.
                    decryptedProfile = decryptedProfile.replace("certdata", "\r" + rawCert);
                    decryptedProfile = decryptedProfile.replace("keydata", "\r" + rawPrivateKey);
                    String port = "\r\nport  443\r\n";
                    profile = decryptedProfile.concat(port);

                    // With no usable first address, no remote line is added and serverIp keeps its
                    // previous value.
                    if (ipList != null && ipList.length > 0 && !ipList[0].equals("")) {
                        serverIp = ipList[0];
                        String remote = "\r\nremote  " + ipList[0] + "\r\n";
                        profile = profile.concat(remote);
                    }
                }

                // An empty profile is still sent when the auth mode matches neither constant.
                OpenVpnController.getInstance().sendProfile(profile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * True only when trusted-access configuration is present and the first configured address is
     * non-empty. In that case the URI types defer to isSupported, and the service type needs an
     * API level of at least minSdkVersion; other types give false.
     */
    public static boolean isConfigured() {
        boolean configured = false;
        final String[] ipAddresses = VpnConfig.getInstance().getIpAddresses();

        if (PolicyStore.getTrustedAccessConf().equals("")) {
            return configured;
        }
        if (ipAddresses == null || (ipAddresses.length < 1) || ipAddresses[0].equals("")) {
            return configured;
        }

        if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco") ||
                VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco_ssl")) {
            configured = isSupported();
        } else if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")) {
            if (Build.VERSION.SDK_INT >= minSdkVersion) {
                configured = true;
            }
        }
        return configured;
    }

    /**
     * The service type maps to one fixed package. For the URI types, API levels at or above
     * minSdkVersion get one package, and lower levels get one by manufacturer, with one
     * manufacturer further split by build time. A lower-level device whose manufacturer matches
     * none keeps whatever vpnPackage held before.
     */
    public static String getVpnPackage() {
        if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco") ||
                VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco_ssl")) {
            if (Build.VERSION.SDK_INT < minSdkVersion) {
                if (manufacturer.equalsIgnoreCase("htc")) {
                    vpnPackage = "com.cisco.anyconnect.vpn.android.htc";
                }


                if (manufacturer.equalsIgnoreCase("samsung")) {
                    // Build.TIME is compared with a fixed calendar date: builds on or after it get
                    // the manufacturer-specific package, older builds the generic one.
                    long date = Build.TIME;
                    Calendar cal = Calendar.getInstance();
                    Calendar augustCal = Calendar.getInstance();
                    cal.setTimeInMillis(date);
                    augustCal.set(2011, 8, 30);
                    if (cal.after(augustCal) || cal.equals(augustCal)) {
                        vpnPackage = "com.cisco.anyconnect.vpn.android.samsung";
                    } else {
                        vpnPackage = "com.cisco.anyconnect.vpn.android";
                    }

                }

                if (manufacturer.equalsIgnoreCase("motorola")) {
                    vpnPackage = "com.cisco.anyconnect.vpn.android.motorola";
                }

                if (manufacturer.equalsIgnoreCase("lenovo")) {
                    vpnPackage = "com.cisco.anyconnect.vpn.android.lenovo";
                }
            } else {
                vpnPackage = "com.cisco.anyconnect.vpn.android.avf";
            }
        } else if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")) {
            vpnPackage = "com.melbetia.openvpn.android";
        }
        return vpnPackage;
    }

    /**
     * True for the service type at any API level. For the URI types it is true at or above
     * minSdkVersion, and below it only for the four manufacturers that getVpnPackage maps; any
     * other type is unsupported.
     */
    public static boolean isSupported() {
        boolean supported = true;
        if (VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco") ||
                VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco_ssl")) {
            manufacturer = Build.MANUFACTURER;
            if (Build.VERSION.SDK_INT < minSdkVersion) {
                if (!manufacturer.equalsIgnoreCase("samsung") &&
                        !manufacturer.equalsIgnoreCase("motorola") &&
                        !manufacturer.equalsIgnoreCase("lenovo") &&
                        !manufacturer.equalsIgnoreCase("htc")) {
                    supported = false;
                }
            }
        } else if (!VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")) {
            supported = false;
        }

        return supported;
    }

    /**
     * A fixed path on external storage, built whether or not the file exists.
     */
    public static String getApkPath() {
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String vpnApk = sdcardPath + File.separator + "MarbleOpenVpn.apk";
        AppLogger.logInfo("APKPATH", vpnApk);
        return vpnApk;
    }

    /**
     * A missing file means there is nothing to delete, so repeated calls do no harm.
     */
    public static void deleteApk() {
        String vpnApkPath = getApkPath();
        if (FileUtils.fileExists(vpnApkPath)) {
            FileUtils.deleteFile(vpnApkPath);
        }
    }
}
