/*
 * Stores the app's settings as key/value rows in a TAPolicy database table, and turns a server
 * policy XML fragment into those rows. Each typed getter and setter goes through saveSetting,
 * saveEncryptedSetting or getSettingBytes. Values pass through DataEncryptor on the way in and
 * out, except the masterKey and migration_val keys. applyPolicyXml pulls known elements out of the
 * policy, stores them, and then applies the VPN, autolock, home page and feature-flag settings
 * from what it just stored, so the order of its steps matters. importVpnP12 and
 * storeClientCertificate form a second chain: the VPN p12 and its password are stored first and
 * then read back to get the client key and certificate. The class also holds a lazily created
 * ServerPolicy that is loaded from the stored "policy" element.
 */
package com.melbetia.access.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.dataencryption.DataEncryptor;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.policy.config.ServerPolicy;
import com.melbetia.access.android.ui.FeatureFlags;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyStore {

	// File Names and paths
	public static String csrDevicePath = Main.dataDirPath + "csr_device.csr";
	/**
	 * Like csrDevicePath above, each path is built once, when the class loads, by plain string
	 * concatenation with Main.dataDirPath. That value must therefore be set before PolicyStore is
	 * first used, and it must end in a separator: "/data/x" + "auth.p12" gives "/data/xauth.p12".
	 */
	public static String csrBrowserPath = Main.dataDirPath + "csr_browser.csr";
	public static String certRespPath = Main.dataDirPath + "cert_resp.txt";
	public static String authP12Path = Main.dataDirPath + "auth.p12";
	public static String cbrowserPemPath = Main.dataDirPath + "cbrowser.pem";
	public static String cbrowserKeyPemPath = Main.dataDirPath + "cbrowserkey.pem";
	public static String cdevicePemPath = Main.dataDirPath + "cdevice.pem";
	public static String cdeviceKeyPemPath = Main.dataDirPath + "cdevicekey.pem";
	public static String datakeyPath = Main.dataDirPath + "datakey";
	public static String userkeyPath = Main.dataDirPath + "userkey";
	public static String pubkeyPath = Main.dataDirPath + "pubkey";
	public static String policyXmlPath = Main.dataDirPath + "policy.xml";
	public static String ikp12CertPath = Main.dataDirPath + "ikp12.cert";
	public static String ikpPath = Main.dataDirPath + "ikp";
	
	/**
	 * These key strings are the row keys in TAPolicy, used exactly as written. Changing any of
	 * them makes rows already on the device unreachable, because getters look rows up by exact key
	 * match.
	 */
	private static String adminPasscodePolicyKey = "admin_passcode_policy";
	private static String adminPasscodePolicyStatusKey = "admin_passcode_policy_status";
	private static String migrationSuccessKey = "migration_success";
	private static String vpnAccessKey = "vpn_access";
	private static String vpnRevocationReasonKey = "vpn_revocation_reason";
	private static String enableMarbleMessengerKey = "enable_marble_messenger";
	private static String enableGeoLocationKey = "enable_geo_lcation";
	private static String activeSyncConfigKey = "active_sync_config";
	private static String activeSyncAccessRevokedKey = "active_sync_access_revoked";
	private static String recommendedAppsAccessRevokedKey = "recommended_apps_access_revoked";
	/**
	 * Holds the ServerPolicy created by getInstance and filled by initialize; it stays null until
	 * one of those runs.
	 */
	private static ServerPolicy instance = null;
	
	// Set and Get string methods
	public static void saveMasterKey(String value) {
		// "masterKey" is one of the two keys that saveSetting writes as raw bytes without
		// encryption, and getSettingBytes returns it without decryption.
		saveSetting("masterKey", value);
	}

	public static String getMasterKey() {
		// Like every getter here, this reads table TAPolicy and returns null when no row exists
		// for the key.
		return getSetting("TAPolicy", "masterKey");
	}

	public static void saveCsrDevice(String value) {
		saveSetting("csr_device", value);
	}

	public static String getCsrDevice() {
		return getSetting("TAPolicy", "csr_device");
	}

	public static void clearCsrDevice() {
		clearSetting("csr_device");
	}

	public static void saveCsrBrowser(String value) {
		saveSetting("csr_browser", value);
	}

	public static String getCsrBrowser() {
		return getSetting("TAPolicy", "csr_browser");
	}

	public static void clearCsrBrowser() {
		clearSetting("csr_browser");
	}
	
	public static void setLoginCode(String value) {

		saveSetting("login_code", value);

	}

	public static String getLoginCode() {

		return getSetting("TAPolicy", "login_code");

	}
	
	public static void storeLoginCodeFromXml(String tAConfig){
		//get Login code
		String tag_name = "login_code";

		// Only a login_code element that is found overwrites the stored value; when the element is
		// missing, the earlier login code stays as it was.
		String loginCode = CustomXMLParser.getInstance().getElementContent(
				tAConfig, tag_name);

		if (loginCode != null) {
			putSetting("login_code", loginCode);
		} 	
		
		
	}

	public static void setCommonName(String value) {

		saveSetting("common_name", value);

	}

	public static String getCommonName() {

		return getSetting("TAPolicy", "common_name");

	}

	public static void setPkcsPassword(String value) {
		// The String argument resolves to String.valueOf(Object), so a null password is stored as
		// the text "null" instead of making saveSetting fail and return -1.
		putSetting("pkcspassword", String.valueOf(value));
	}

	public static String getPkcsPassword() {
		return getSetting("TAPolicy", "pkcspassword");
	}

	public static String getMigrationVal() {
		// migration_val is the second key that is stored and read back unencrypted.
		return getSetting("TAPolicy", "migration_val");
	}

	public static void setMigrationVal(String value) {
		putSetting("migration_val", value);
	}

	// Set and Get Temp password Policy
	public static void setTempPwdPolicy(String value) {
		saveSetting("tempPwdPolicy", value);
	}

	public static String getTempPwdPolicy() {
		return getSetting("TAPolicy", "tempPwdPolicy");
	}

	// Set and Get vpn Policy
	public static void setVpnType(String value) {
		// Written here from applyVpnConfig; the private getter below is read by
		// checkVpnTypeMismatch to compare the stored type with an incoming policy.
		putSetting("vpn_type", value);
	}

	private static String getVpnType() {
		return getSetting("TAPolicy", "vpn_type");
	}

	public static void setVpnUserName(String value) {
		saveSetting("VPNUserName", value);
	}

	public static String getVpnUserName() {
		return getSetting("TAPolicy", "VPNUserName");
	}

	public static void setVpnPkcsPass(String value) {
		putSetting("vpn_pkcs_pass", String.valueOf(value));
	}

	public static String getVpnPkcsPass() {
		return getSetting("TAPolicy", "vpn_pkcs_pass");
	}

	// Set and Get vpn p12

	public static void setVpnAuthP12(byte[] value) {
		// Byte values go through saveEncryptedSetting, which encrypts whatever the key is.
		// getSettingBytes decrypts them on read because this key is not one of the two raw keys.
		saveEncryptedSetting("vpn_auth_p12", value);
	}

	public static byte[] getVpnAuthP12() {
		return getSettingBytes("TAPolicy", "vpn_auth_p12");
	}

	public static void setCbrowserKey(String value) {
		saveSetting("cbrowser_key", value);
	}

	public static String getCbrowserKey() {
		return getSetting("TAPolicy", "cbrowser_key");
	}

	public static void setCbrowserCert(String value) {
		saveSetting("cbrowser_cert", value);
	}

	public static String getCbrowserCert() {
		return getSetting("TAPolicy", "cbrowser_cert");
	}

	public static void setVpnConnectivity(boolean value) {
		putSetting("vpnConnectivity", String.valueOf(value));
	}

	/**
	 * Returns the whole device_status element as applyPolicyXml got it from getElementAt, not only
	 * its inner content.
	 */
	public static String getDeviceStatus() {
		return getSetting("TAPolicy", "device_status");
	}

	public static void setVpnStatus(String value) {
		putSetting("vpnStatus", value);
	}

	public static String getVpnStatus() {
		return getSetting("TAPolicy", "vpnStatus");
	}

	public static void setHomeUrl(String value) {
		saveSetting("homeUrl", value);
	}

	public static String getHomeUrl() {
		return getSetting("TAPolicy", "homeUrl");
	}

	/**
	 * Holds the inner content of the whitelist element, stored only when the last applied policy
	 * had that element.
	 */
	public static String getWhitelist() {
		return getSetting("TAPolicy", "whitelist");
	}

	public static String getBlacklist() {
		return getSetting("TAPolicy", "blacklist");
	}

	public static void setTrustedAccessConf(String value) {
		// value must not be null, since equals is called on it before anything is saved. An empty
		// value resets the VPN status to 0 before the empty conf is stored, so clearing the conf
		// always drops the VPN state too.
		if (value.equals("")) {
			VpnHelper.setStatus(0);
		}
		putSetting("trusted_access_conf", value);
	}

	public static String getTrustedAccessConf() {
		return getSetting("TAPolicy", "trusted_access_conf");
	}
	

	/**
	 * Returns tab visibity
	 */
	public static String getDisabledTabs() {
		return getSetting("TAPolicy", "disabled_tabs");
	}

	/**
	 * Sets tab visibility
	 * 
	 * @param tabs
	 */
	public static void setDisabledTabs(String tabs) {
		putSetting("disabled_tabs", tabs);
	}

	// is_mdm_enbaled
	/**
	 * Sets mdm enabled
	 * 
	 * @param mdmEnabled
	 */
	public static void setMdmEnabled(boolean mdmEnabled) {
		// The key is written as "is_mdm_enbaled" and must match the reader below letter for
		// letter.
		saveSetting("is_mdm_enbaled", String.valueOf(mdmEnabled));
	}

	/**
	 * Returns true/false if mdm is enabled/disabled
	 */
	public static boolean isMdmEnabled() {
		// getBooleanSetting turns a missing row into false, so "never set" and "set to false" read
		// the same.
		return getBooleanSetting("TAPolicy", "is_mdm_enbaled");
	}

	/**
	 * Sets enable risk score based auto remediation
	 * 
	 * @param enableAutoRemediation
	 */
	private static void setRiskScoreBasedAutoRemediation(boolean enableAutoRemediation) {
		saveSetting("enable_risk_score_based_auto_remediation", String.valueOf(enableAutoRemediation));
	}

	/**
	 * Returns true/false if auto remediation is enabled/ disabled
	 */
	public static boolean isRiskScoreBasedAutoRemediationEnabled() {
		return getBooleanSetting("TAPolicy", "enable_risk_score_based_auto_remediation");
	}

	// last_scan_time
	public static void setLastScanTime(String value) {
		saveSetting("last_scan_time", value);
	}

	public static String getLastScanTime() {
		return getSetting("TAPolicy", "last_scan_time");
	}

	public static void setAdminPasscodePolicy(String value) {
		putSetting(adminPasscodePolicyKey, value);
	}

	public static void setAdminPasscodePolicyStatus(int value) {
		putSetting(adminPasscodePolicyStatusKey, Integer.toString(value));
	}
	
	public static boolean isVpnAccess() {
		return getBooleanSetting("TAPolicy", vpnAccessKey);
	}
	
	public static void setVpnAccess(boolean value) {
		putSetting(vpnAccessKey, Boolean.toString(value));
	}
	
	public static String getVpnRevocationReason() {
		return getSetting("TAPolicy", vpnRevocationReasonKey);
	}
	
	public static void setVpnRevocationReason(String reason) {
		putSetting(vpnRevocationReasonKey, reason);
	}
	
	public static boolean isMarbleMessengerEnabled() {
		return getBooleanSetting("TAPolicy", enableMarbleMessengerKey);
	}
	
	/**
	 * Written only from applyPolicyXml, and only when the policy's enable_marble_messenger content
	 * is exactly "1" or "0".
	 */
	private static void setMarbleMessengerEnabled(boolean value) {
		saveSetting(enableMarbleMessengerKey, String.valueOf(value));
	}
	
	public static boolean isGeoLocationEnabled() {
		return getBooleanSetting("TAPolicy", enableGeoLocationKey);
	}
	
	public static void setGeoLocationEnabled(boolean value) {
		saveSetting(enableGeoLocationKey, String.valueOf(value));
	}
	
	public static String getActiveSyncConfig() {
		return getSetting("TAPolicy", activeSyncConfigKey);
	}
	
	public static void setActiveSyncConfig(String value) {
		putSetting(activeSyncConfigKey, value);
	}
	
	public static boolean isActiveSyncAccessRevoked() {
		return getBooleanSetting("TAPolicy", activeSyncAccessRevokedKey);
	}
	
	public static void setActiveSyncAccessRevoked(boolean value) {
		putSetting(activeSyncAccessRevokedKey, Boolean.toString(value));
	}
	
	public static boolean isRecommendedAppsAccessRevoked() {
		return getBooleanSetting("TAPolicy", recommendedAppsAccessRevokedKey);
	}
	
	public static void setRecommendedAppsAccessRevoked(boolean value) {
		putSetting(recommendedAppsAccessRevokedKey, Boolean.toString(value));
	}
	
	public static String getMisc() {
		return getSetting("TAPolicy", "misc");
	}

	private static void setMisc(String value) {
		putSetting("misc", value);
	}

	public static int getMessengerUnreadMessageCount() {
		String value = getSetting("TAPolicy", "messenger_unread_message_count");
		// Returns -1 when the count was never set. A stored value that is not an integer throws
		// NumberFormatException to the caller.
		return value == null ? -1 : Integer.parseInt(value);
	}

	public static void setMessengerUnreadMessageCount(int value) {
		putSetting("messenger_unread_message_count", Integer.toString(value));
	}
	
	public static boolean isVpnControlEnabled() {
		return getBooleanSetting("TAPolicy", "enable_vpn_control");
	}
	
	public static void setVpnControlEnabled(boolean value) {
		saveSetting( "enable_vpn_control", String.valueOf(value) );
	}
	
	public static void setCsrCreated(boolean value) {
		saveSetting("is_csr_created", String.valueOf(value));
	}

	public static boolean isCsrCreated() {
		return getBooleanSetting("TAPolicy", "is_csr_created");
	}

	public static void setDeviceActivated(boolean value) {
		saveSetting("is_device_activated", String.valueOf(value));
	}

	public static boolean isDeviceActivated() {
		return getBooleanSetting("TAPolicy", "is_device_activated");
	}

	public static void setCertGenerated(boolean value) {
		saveSetting("is_cert_generated", String.valueOf(value));
	}

	public static boolean isCertGenerated() {
		return getBooleanSetting("TAPolicy", "is_cert_generated");
	}

	public static void setAuthP12(byte[] value) {
		saveEncryptedSetting("auth_p12", value);
	}

	public static byte[] getAuthP12() {
		return getSettingBytes("TAPolicy", "auth_p12");
	}

	public static void setPubKey(byte[] value) {
		saveEncryptedSetting("pub_key", value);
	}

	public static byte[] getPubKey() {
		return getSettingBytes("TAPolicy", "pub_key");
	}
	
	public static String getVpnHeartbeatUrl() {
		return getSetting("TAPolicy", "vpn_heartbeat_url");
	}
	
	private static void putSetting(String key, String value) {
		saveSetting(key, value);

	}

	public static void setServerCertKeystorePass(String value) {
		putSetting("server_cert_keystore_pass", String.valueOf(value));
	}

	public static String getServerCertKeystorePass() {
		return getSetting("TAPolicy", "server_cert_keystore_pass");
	}

	public static void setMarbleVpnApkSize(int size) {
		saveSetting("marble_vpn_apk_size", Integer.toString(size));
	}

	public static int getMarbleVpnApkSize() {
		String size = getSetting("TAPolicy", "marble_vpn_apk_size");

		// Returns 0 when no size was stored, in place of -1 as used by the other integer getters.
		return size == null ? 0 : Integer.parseInt(size);
	}

	public static void setAutolockTimeout(long timeout) {
    	// The timeout is stored as decimal text of the long. applyAutolockPolicy parses it back
    	// with Long.parseLong when the policy has no enable_autolock element.
    	saveSetting("autolockTimeout", Long.toString(timeout));
    }
    
    public static String getAutolockTimeout() {
    	return getSetting("TAPolicy", "autolockTimeout");
    }
    
    public static void setAutolockEnabled(boolean autolockEnabled) {
    	saveSetting("enableAutolock", Boolean.toString(autolockEnabled));
    }
    
    public static boolean isAutolockEnabled() {
    	return getBooleanSetting("TAPolicy", "enableAutolock");
    }
    
    public static boolean isGpsProviderStatus() {
		// Both setGpsProviderStatus overloads write this same key, one as "true"/"false" and one
		// as integer text. Boolean.parseBoolean reads only "true" (in any case) as true, so a
		// stored "1" reads as false.
		return getBooleanSetting("TAPolicy", "gpsProviderStatus");
	}

	public static boolean hasGpsProviderStatus() {
		// Tells an unset status apart from a stored false, which isGpsProviderStatus cannot do.
		return getSetting("TAPolicy", "gpsProviderStatus") != null;
	}
	
	public static void  setGpsProviderStatus(boolean GpsProviderStatus) {
		putSetting("gpsProviderStatus",Boolean.toString(GpsProviderStatus));
	}
	
	public static void setGpsProviderStatus(int gpsProviderStatus) {
		putSetting("gpsProviderStatus", Integer.toString(gpsProviderStatus));
	}

	public static void setLastKnownLocation(String lastKnownLocation) {
		putSetting("lastKnownLocation", lastKnownLocation);
	}

	public static String getLastKnownLocation() {
		return getSetting("TAPolicy", "lastKnownLocation");
	}

	public static int getStorageEncryptionStatus() {
		String encryptionStatus = getSetting("TAPolicy",
				"storageEncryptionStatus");
		// Returns -1 when unset; hasStorageEncryptionStatus separates that case from a stored
		// "-1".
		return encryptionStatus == null ? -1 : Integer
				.parseInt(encryptionStatus);
	}

	public static boolean hasStorageEncryptionStatus() {
		return getSetting("TAPolicy", "storageEncryptionStatus") != null;
	}

	public static boolean isDeviceRooted() {
		return getBooleanSetting("TAPolicy", "is_device_rooted");
	}

	public static void setDeviceRooted(boolean isDeviceRooted) {
		saveSetting("is_device_rooted", String.valueOf(isDeviceRooted));
	}

	public static boolean isPasswordSet() {
		return getBooleanSetting("TAPolicy", "is_password_set");
	}

	public static void setPasswordSet(boolean isPasswordSet) {
		saveSetting("is_password_set", String.valueOf(isPasswordSet));
	}

	public static boolean isPasswordValid() {
		return getBooleanSetting("TAPolicy", "is_password_valid");
	}

	public static void setPasswordValid(boolean isPasswordValid) {
		saveSetting("is_password_valid", String.valueOf(isPasswordValid));
	}
	
	public static void setRiskyItemCount(int count) {
		putSetting("risky_item_count", Integer.toString(count));
	}
	
	/**
	 * Type 2 reads the secure browser action and type 3 the messenger action, both from the JSON
	 * text inside the risk_score_actions element; every other type returns null. A missing or
	 * empty element, or JSON that fails to parse, also gives null. A JSON object without the
	 * wanted field gives "" through optString, so for
	 * {"risk_score_based_auto_remediation_messenger_action":"lock"}, type 3 returns "lock" and
	 * type 2 returns "".
	 */
	public static Object getRiskScoreAction(String trustedAccessConfig, int type) {
		String action = null;
		switch (type) {
		case 2: {
			String xml = CustomXMLParser.getInstance().getElementContent(trustedAccessConfig, "risk_score_actions");
			if (xml != null && !xml.equals("")) {
				try {
					JSONObject jsonObject = new JSONObject(xml);
					action = jsonObject.optString("risk_score_based_auto_remediation_secure_browser_action");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		case 3: {
			String xml = CustomXMLParser.getInstance().getElementContent(trustedAccessConfig, "risk_score_actions");
			if (xml != null && !xml.equals("")) {
				try {
					JSONObject jsonObject = new JSONObject(xml);
					action = jsonObject.optString("risk_score_based_auto_remediation_messenger_action");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		default:
			break;
		}
		
		return action;
	}
	
	public static boolean isEulaAccepted() {
		return getBooleanSetting("TAPolicy", "is_eula_accepted");
	}

	public static void setEulaAccepted(boolean isEulaAccepted) {
		saveSetting("is_eula_accepted", String.valueOf(isEulaAccepted));
	}
	
	public static boolean isMalwareDbCreated() {
		return getBooleanSetting("TAPolicy", "is_malware_db_created");
	}

	public static void setMalwareDbCreated(boolean isMalwareDbCreated) {
		saveSetting("is_malware_db_created", String.valueOf(isMalwareDbCreated));
	}

	public static boolean isMalwareScanComplete() {
		return getBooleanSetting("TAPolicy", "is_malware_scan_complete");
	}

	public static void setMalwareScanComplete(boolean isMalwareScanComplete) {
		saveSetting("is_malware_scan_complete", String.valueOf(isMalwareScanComplete));
	}

	public static boolean isPasswordReset() {
		return getBooleanSetting("TAPolicy", "password_reset");
	}

	public static void setPasswordReset(boolean isPasswordReset) {
		putSetting("password_reset", String.valueOf(isPasswordReset));
	}
	
	public static boolean isOfflineOpsClearedAfterOfflineSupportAdd() {
		return getBooleanSetting("TAPolicy", "offline_ops_cleared_after_offline_support_add");
	}

	public static void setOfflineOpsClearedAfterOfflineSupportAdd(boolean isCleared) {
		saveSetting("offline_ops_cleared_after_offline_support_add", String.valueOf(isCleared));
	}

	/**
	 * Maps a numeric file type to its path under Main.dataDirPath. An unknown type returns "".
	 */
	public static String getFilePath(int fileType) {
		switch (fileType) {
		case 20:
			return csrDevicePath;
		case 21:
			return csrBrowserPath;
		case 22:
			return certRespPath;
		case 23:
			return authP12Path;
		case 4:
			return cbrowserPemPath;
		case 2:
			return cbrowserKeyPemPath;
		case 5:
			return cdevicePemPath;
		case 3:
			return cdeviceKeyPemPath;
		case 1:
			return userkeyPath;
		case 8:
			return datakeyPath;
		case 6:
			return policyXmlPath;
		case 10:
			return pubkeyPath;
		case 24:
			return ikp12CertPath;
		case 25:
			return ikpPath;
		}
		return "";
	}

	/**
	 * Writes one row into TAPolicy, replacing any row with the same key. Every value is encrypted
	 * with DataEncryptor except masterKey and migration_val, which are stored as raw bytes;
	 * getSettingBytes applies the same exception on read, so the two key lists must stay in step.
	 * Returns the replace result, or -1 when any step throws, including a null value.
	 */
	public static long saveSetting(String key, String value) {
		long id;
		try {
			// Only the key and the time are logged here, never the value.
			AppLogger.logInfo("Settings",
					"Updating table :- Key =" + key
							+ "Time" + System.currentTimeMillis());
			ContentValues values = new ContentValues();
			// getBytes uses the platform default charset, which is UTF-8 on Android, so it matches
			// the UTF-8 decoding in getSetting.
			byte[] valueBytes = value.getBytes();

			values.put("key", key);

			// This key test must match the one in getSettingBytes; a key added on only one side
			// would be read back as undecrypted or doubly wrong bytes.
			if (key.equals("masterKey") || key.equals("migration_val")) {
				values.put("value", valueBytes);
			} else {
				values.put("value", DataEncryptor.getInstance().encryptBytes(
						valueBytes));
			}
			return AppDatabase.getInstance().replace("TAPolicy", null, values);

		} catch (Exception e) {
			AppLogger.logError("Settings", " Exception updating Settings table");
			e.printStackTrace();
			id = -1;
		}
		return id;
	}

	private static long saveEncryptedSetting(String key, byte[] value) {
		long id;
		try {
			// Concatenating the byte array logs its identity string, such as [B@1a2b3c, not its
			// contents.
			AppLogger.logInfo("Settings",
					"Updating table :- Key =" + key + " and Value = " + value
							+ "Time" + System.currentTimeMillis());
			ContentValues values = new ContentValues();
			// Unlike saveSetting, this encrypts whatever the key is. Storing masterKey or
			// migration_val through here would make getSettingBytes return ciphertext, because it
			// skips decryption for those keys.
			byte[] encValue = DataEncryptor.getInstance().encryptBytes(value);

			values.put("key", key);
			values.put("value", encValue);
			id = AppDatabase.getInstance().replace("TAPolicy", null, values);
		} catch (Exception e) {
			AppLogger.logError("Settings", " Exception updating Settings table");
			e.printStackTrace();
			id = -1;
		}
		return id;
	}

	private static byte[] getSettingBytes(String table, String key) {
		byte[] valueBytes = null;

		// Selects the value column of the row whose key equals the given key; at most the first
		// row of the result is used.
		Cursor c = AppDatabase.getInstance().query(true, table,
				new String[] { "value" }, "key='" + key + "'", null, null,
				null, null, null);
		// A missing row leaves valueBytes null, which getSetting and the boolean and integer
		// getters treat as "not set".
		if (c != null && c.moveToFirst()) {
			valueBytes = c.getBlob(0);

			// master key and migration value are stored unencrypted
			if (!key.equals("masterKey") && !key.equals("migration_val")) {
				valueBytes = DataEncryptor.getInstance().decryptWithMasterKey(
						valueBytes);
			}

		}
		// The cursor is closed on both paths, whether or not a row was found.
		if (c != null) {
			c.close();
		}

		return valueBytes;
	}

	private static String getSetting(String table, String key) {
		String value = null;
		byte[] val = getSettingBytes(table, key);
		if (val != null) {
			try {
				// UTF-8 is always supported, so the catch never leaves value null in practice;
				// null comes only from a missing row.
				value = new String(val, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return value;

	}

	public static void clearSetting(String key) {
		// Removes the row through AppDatabase.wipeRecord, with the same table name the getters
		// read, so a later get returns null.
		AppDatabase.wipeRecord("TAPolicy", key);
	}

	public static boolean getBooleanSetting(String table, String key) {
		String value = getSetting(table, key);
		// Only the text "true", ignoring case, gives true; null, "1" or any other text gives
		// false.
		return value == null ? false : Boolean.parseBoolean(value);
	}
	
	public static void updateVpnHeartbeat() {
		// A non-empty heartbeat URL restarts VPN polling, while a null or empty one stops it, so
		// each policy update either refreshes or turns off the polling.
		String url = getVpnHeartbeatUrl();
		AppLogger.logInfo("heart", "VPN heartbeat url after policy update: " + url);
		if (url != null && url.length() > 0) {
			Main.restartVpnPolling();
		} else {
			Main.stopVpnPolling();
		}
	}
	
	public static String getBrowserConfig() {
		return getSetting("TAPolicy", "browserConfig");
	}
	
	public static void setBrowserConfig(String config) {
		saveSetting("browserConfig", config);
	}
	
	private static void applyAutolockPolicy(String tAConfig) {
    	// Has three outcomes. With an enable_autolock element whose content is "1", autolock is
    	// turned on and the interval is applied. With the element present but any other content,
    	// autolock is turned off. With no element, the state is restored from the values saved
    	// earlier.
    	String encryptionTag = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, "enable_autolock", 0);

		if (encryptionTag != null) {
			String tag_name = "enable_autolock";
			String autoLockTag = CustomXMLParser.getInstance()
					.getElementContent(encryptionTag, tag_name);
			AppLogger.logInfo("autolock", "policy: ENABLE_AUTOLOCK tag found= "
					+ autoLockTag);

			if (autoLockTag != null && autoLockTag.equals("1")) {
				Main.isAutoLockFeatureAvailable = true;
				setAutolockEnabled(true);
				tag_name = "enable_autolock_timeout_interval";
				String timeout = CustomXMLParser.getInstance().getElementContent(
						tAConfig, tag_name);
				// An interval of "0" turns autolock back off even though enable_autolock is "1".
				// The constant-first compare also handles a null interval, which skips parsing and
				// keeps the current timeout.
				if ("0".equalsIgnoreCase(timeout)) {
					Main.isAutoLockFeatureAvailable = false;
					setAutolockEnabled(false);
				} else if (timeout != null) {
					try {
						// An interval such as "5" is passed as 5; text that is not a number is
						// only printed and the earlier timeout stays.
						Main.setAutolockTimeout(Integer.parseInt(timeout));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} else {
				Main.isAutoLockFeatureAvailable = false;
				setAutolockEnabled(false);
			}
		} else {
			AppLogger.logInfo("autolock", "policy: ENABLE_AUTOLOCK= no tag found");

			// Falls back to the persisted flag and timeout. A stored timeout that is not a valid
			// long throws NumberFormatException out of this method, because this parse is not
			// caught.
			Main.isAutoLockFeatureAvailable = isAutolockEnabled();
			String timeout = getAutolockTimeout();
			if (timeout != null) {
				Main.setAutolockTimeout( Long.parseLong(timeout) );
			}
		}
		
		AppLogger.logInfo("autolock", "policy: ENABLE_AUTOLOCK isAutoLockFeatureAvailable = "
				+ Main.isAutoLockFeatureAvailable);
		if ( Main.isAutoLockFeatureAvailable ) {
			AppLogger.logInfo("autolock", 
					"policy: ENABLE_AUTOLOCK_TIMEOUT_INTERVAL= " + Long.toString( Main.getAutolockTimeout() / 60000L ));
		}
    }
	
	private static void applyVpnConfig() {
		// Reads back the trusted_access_conf that applyPolicyXml has just stored, so it must run
		// after that step.
		String vpnConf = getTrustedAccessConf();
		String tag = CustomXMLParser.getInstance().getElementContent(
				vpnConf, "vpn_conf");
		/*vpn is disabled*/
		if (tag == null || tag.equals("")) {
			// Because setTrustedAccessConf("") also sets VpnHelper status to 0, a policy without
			// vpn_conf always ends with the VPN state reset.
			setTrustedAccessConf(""); // clear the trusted access conf data on emptying case
		} else {
			tag = CustomXMLParser.getInstance().getElementContent(
					tag, "vpn_type");
			// "cisco" and "cisco_ssl", in any case, store the type and mark the VPN disconnected;
			// "ironkey" stores the type and marks it connected.
			if (tag.equalsIgnoreCase("cisco") || tag.equalsIgnoreCase("cisco_ssl") ) {
				setVpnType(tag);
				VpnHelper.setStatus(VpnHelper.stateDisconnected);
			} else if(tag.equalsIgnoreCase("ironkey")) {
				setVpnType(tag);
				VpnHelper.setStatus(VpnHelper.stateConnected);
			} else {
				setTrustedAccessConf(""); // clear the trusted access conf data if the vpn type is not a supported one
			}
		}

		// Heartbeat polling is updated unless VpnConfig reports an ironkey VPN. The check uses
		// VpnConfig's type, not the vpn_type just stored.
		if (!VpnConfig.getInstance().getVpnType()
				.equalsIgnoreCase("ironkey")) {
			updateVpnHeartbeat();
		}
	}
	
	private static void updateHomePage() {
		// Reads the misc value stored earlier in applyPolicyXml, so it must be called after
		// setMisc. When there is no homepage_url, saveSetting gets null, catches the exception and
		// returns -1, and the earlier home URL row stays.
		String misc = getMisc();
		String homePage = CustomXMLParser.getInstance().getElementContent(misc, "homepage_url");
		AppLogger.logError("comm", "home page url =" + homePage);
		setHomeUrl(homePage);
	}
	
	private static void checkVpnTypeMismatch(String vpnElement) {
		// Compares the stored vpn_type with the one in the incoming policy. It must run before
		// applyVpnConfig overwrites the stored type.
		String current = getVpnType();
		String policy = CustomXMLParser.getInstance().getElementContent(
				vpnElement, "vpn_type");
		if (policy != null && !policy.equals(""))
		{
			if( current != null && !current.equals("") )
			{
				// The status is reset to 0 only when both types are non-empty and differ ignoring
				// case: stored "cisco" with incoming "ironkey" resets it, but "cisco" with "CISCO"
				// does not.
				if( !policy.equalsIgnoreCase(current) )
					VpnHelper.setStatus(0);
			}
		}
	}
	
	public static void applyPolicyXml(String xml) {
		
		// Wraps the fragment in one config root, and every lookup below searches this wrapped
		// text.
		String tAConfig = "<config>" + xml + "</config>";

		String tag_name = "whitelist";

		String whitelistElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);

		// Stores only the inner content of whitelist, blacklist and bookmarks. An absent element
		// leaves the earlier stored value untouched, so it is never cleared.
		if (whitelistElement != null) {
			putSetting("whitelist", CustomXMLParser.getInstance()
					.getElementContent(whitelistElement, tag_name));
		}
		
		tag_name = "blacklist";
		String blacklistElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		if (blacklistElement != null) {
			putSetting("blacklist", CustomXMLParser.getInstance()
					.getElementContent(blacklistElement, tag_name));
		}
		
		tag_name = "bookmarks";
		String bookmarksElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		if (bookmarksElement != null) {
			putSetting("bookmarks", CustomXMLParser.getInstance()
					.getElementContent(bookmarksElement, tag_name));
		}
		
		tag_name = "policy";
		String policyElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		// The whole policy element is kept; getPolicy reads it back and initialize loads it into
		// ServerPolicy.
		if (policyElement != null) {
			putSetting("policy", policyElement);
		}
		
		tag_name = "signed_policy";
		String signedPolicyElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		if (signedPolicyElement != null) {
			putSetting("signed_policy", signedPolicyElement);
		}

		tag_name = "signed_whitelist_hash";
		String signedWhitelistHashElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		if (signedWhitelistHashElement != null) {
			putSetting("signed_whitelist_hash", signedWhitelistHashElement);
		}

		tag_name = "signed_blacklist_hash";
		String signedBlacklistHashElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		if (signedBlacklistHashElement != null) {
			putSetting("signed_blacklist_hash", signedBlacklistHashElement);
		}

		tag_name = "signed_bookmarks_hash";
		String signedBookmarksHashElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		if (signedBookmarksHashElement != null) {
			putSetting("signed_bookmarks_hash", signedBookmarksHashElement);
		}
		
		tag_name = "trusted_access_conf";

		String vpnElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		AppLogger.logInfo("VPNTAG", "VPN element= " + vpnElement);
		if (vpnElement != null) {
			
			String tag = CustomXMLParser.getInstance()
					.getElementContent(vpnElement, tag_name);
			
			AppLogger.logInfo("VPNTAG", "VPN tag= " + tag);
			// A present, non-empty trusted_access_conf is checked for a VPN type change and then
			// stored as the whole element. A missing or empty one clears the conf, and that also
			// resets the VPN status.
			if (tag != null && tag.length() > 0) {
				checkVpnTypeMismatch(tag);
				setTrustedAccessConf(vpnElement);
			} else {
				setTrustedAccessConf("");
			}
		} else {
			AppLogger.logInfo("VPNTAG", "VPN tag= no tag");
			setTrustedAccessConf("");
		}
		
		// After a clear this reads back "" rather than null, so the inner lookups still run on the
		// empty text.
		String vpnConf = getTrustedAccessConf();
		
		AppLogger.logInfo("VPN", "VPN conf is " + vpnConf);
		
		if ( vpnConf != null ) {
			String vpnJsonData = CustomXMLParser.getInstance()
					.getElementContent(vpnConf, "vpn_conf");
			
			if ( vpnJsonData != null ) {
				String key_url = CustomXMLParser.getInstance()
						.getElementContent(vpnJsonData, "vpn_heartbeat_url");
				// The heartbeat URL is written only when non-empty; a policy without one leaves
				// the earlier vpn_heartbeat_url in place for updateHomePage's neighbour
				// updateVpnHeartbeat to act on.
				if ( key_url != null && key_url.length() > 0 ) {
					putSetting("vpn_heartbeat_url", key_url);
				}
			}
		}
		
		// Runs after the conf and heartbeat URL are stored, because applyVpnConfig and
		// updateVpnHeartbeat read both back from the table.
		applyVpnConfig();
		
        String enableCustomVpnControlElement = CustomXMLParser.getInstance().getElementAt(tAConfig, "enable_custom_vpn_control", 0);
        if ( enableCustomVpnControlElement != null ) {
        	putSetting("enable_custom_vpn_control", enableCustomVpnControlElement);
        }

		tag_name = "enterprise_content";

		String enterpriseElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		if (enterpriseElement != null) {
			putSetting("enterprise_content", enterpriseElement);
		}

		tag_name = "device_status";

		String deviceStatuselement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		if (deviceStatuselement != null) {
			putSetting("device_status", deviceStatuselement);
		}
		
		tag_name = "guest_settings";
		String guestSettingsElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		if (guestSettingsElement != null) {
			putSetting("guest_settings", guestSettingsElement);
		}
		
		tag_name = "signed_guest_settings_hash";
		String signedGuestSettingsHashElement = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		if (signedGuestSettingsHashElement != null) {
			putSetting("signed_guest_settings_hash", signedGuestSettingsHashElement);
		}		
		
		tag_name = "enable_browser_config";

		String encryptionTag = CustomXMLParser.getInstance()
				.getElementAt(tAConfig, tag_name, 0);
		AppLogger.logInfo("config", "ENABLE_BROWSER_CONFIG element= " + encryptionTag);
		if (encryptionTag != null) {
			String tag = CustomXMLParser.getInstance()
					.getElementContent(encryptionTag, tag_name);
			AppLogger.logInfo("config", "ENABLE_BROWSER_CONFIG tag= " + tag);
			// The browser config is replaced only by non-empty content; an empty or absent element
			// keeps the earlier value.
			if (tag != null && tag.length() > 0) {
				setBrowserConfig(tag);
			}
		}
		
		// tag_name is set to "misc" here but is not used until the misc lookup further down, after
		// the autolock and mdm steps.
		tag_name = "misc";

		applyAutolockPolicy(tAConfig);
		
		encryptionTag = CustomXMLParser.getInstance().getElementAt(tAConfig,
				"mdm_enabled", 0);
		if (encryptionTag != null) {
			String tag = CustomXMLParser.getInstance().getElementContent(
					encryptionTag, "mdm_enabled");
			if (tag != null) {
				// Only "1" and "0" change the mdm flag; any other content leaves the stored flag
				// as it was. The same rule holds for the remediation, messenger, geolocation and
				// VPN control flags below.
				if (tag.equals("1"))
					setMdmEnabled(true);
				else if (tag.equals("0"))
					setMdmEnabled(false);
			}
		}
		
		
		encryptionTag = CustomXMLParser.getInstance().getElementAt(tAConfig, tag_name, 0);

		if (encryptionTag != null) {
			String tag = CustomXMLParser.getInstance().getElementContent(encryptionTag, tag_name);
			// A misc element with no readable content stores "" so the old misc is cleared, while
			// a missing misc element keeps it.
			if (tag != null) {
				setMisc(tag);
			} else {
				setMisc("");
			}
		}
		
		encryptionTag = CustomXMLParser.getInstance().getElementAt(tAConfig,
				"enable_risk_score_based_auto_remediation", 0);
		if (encryptionTag != null) {
			String tag = CustomXMLParser.getInstance().getElementContent(
					encryptionTag,
					"enable_risk_score_based_auto_remediation");
			if (tag != null) {
				if (tag.equals("1"))
					setRiskScoreBasedAutoRemediation(true);
				else if (tag.equals("0"))
					setRiskScoreBasedAutoRemediation(false);
			}
		}
		
		tag_name = "ui_sections";
		// Looked up directly in the whole config. A null result clears the disabled tabs; a
		// non-empty result is stored and FeatureFlags reloaded; an empty result changes nothing
		// and skips the reload.
		String disabledTabs = CustomXMLParser.getInstance().getElementContent(tAConfig, tag_name);

		if (disabledTabs != null) {
			if (disabledTabs != null && disabledTabs.length() > 0) {
				setDisabledTabs(disabledTabs);
				FeatureFlags.getInstance().reload();
			}
		} else {
			setDisabledTabs("");
		}

		// Must follow the misc step above, because updateHomePage reads homepage_url from the
		// stored misc.
		updateHomePage();
		
		encryptionTag = CustomXMLParser.getInstance().getElementAt(
				tAConfig, "enable_marble_messenger", 0);

		if (encryptionTag != null) {
			String tag = CustomXMLParser.getInstance().getElementContent(
					encryptionTag, "enable_marble_messenger");
			if (tag != null) {
				if (tag.equals("1"))
					setMarbleMessengerEnabled(true);
				else if (tag.equals("0"))
					setMarbleMessengerEnabled(false);
			}
		}
		
		encryptionTag = CustomXMLParser.getInstance().getElementAt(
				tAConfig, "geo_location_enabled", 0);

		if (encryptionTag != null) {
			String tag = CustomXMLParser.getInstance().getElementContent(
					encryptionTag, "geo_location_enabled");
			if (tag != null) {
				if (tag.equals("1"))
					setGeoLocationEnabled(true);
				else if (tag.equals("0"))
					setGeoLocationEnabled(false);
			}
		}
		
		encryptionTag = CustomXMLParser.getInstance().getElementAt(
				tAConfig, "enable_vpn_control", 0);

		if (encryptionTag != null) {
			String tag = CustomXMLParser.getInstance().getElementContent(
					encryptionTag, "enable_vpn_control");
			if (tag != null) {
				if (tag.equals("1"))
					setVpnControlEnabled(true);
				else if (tag.equals("0"))
					setVpnControlEnabled(false);
			}
		}
		
    	// Runs last so the flags are computed from every value this method has just stored.
    	FeatureFlags.getInstance().updateFlags();
    }
	
	public static void importVpnP12(String xml) {
		// Each step depends on the one before, and the first exception stops the rest. A missing
		// element, a bad private key or a failed decryption leaves both the p12 and the password
		// as they were.
		String payload = CustomXMLParser.getInstance().getElementContent(xml,
				"vpn_p12_cert");
		String encPkcsPassword = CustomXMLParser.getInstance()
				.getElementContent(xml, "vpn_p12_passwd");

		try {
			// The password arrives Base64 encoded and RSA encrypted with PKCS#1 padding, and is
			// decrypted with the private key from VpnHelper.loadPrivateKey.
			Cipher cipher = Cipher
					.getInstance("RSA/NONE/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, VpnHelper.loadPrivateKey());
			byte[] pkcsPasswordBytes = cipher.doFinal(Base64.decode(encPkcsPassword.getBytes(), Base64.DEFAULT));
			byte[] vpnConfigPkcs = Base64.decode(payload.getBytes("UTF-8"), Base64.DEFAULT);
			String pkcsPassword = new String(pkcsPasswordBytes);

			// The p12 and its password are stored before storeClientCertificate, because that
			// method reads both back from the table.
			setVpnAuthP12(vpnConfigPkcs);
			setVpnPkcsPass(pkcsPassword);
			storeClientCertificate();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Extracts the client key and certificate from the stored VPN p12 and
	 * saves them Base64 encoded as the browser key and certificate.
	 */
	public static void storeClientCertificate() {
		// Takes the first alias in the keystore as the client entry. A missing p12 or password
		// ends in an exception that is caught and printed, and then nothing is saved.
		String password = getVpnPkcsPass();
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			byte[] p12 = getVpnAuthP12();
			keyStore.load(new ByteArrayInputStream(p12), password.toCharArray());
			String alias = (String) keyStore.aliases().nextElement();
			Key key = keyStore.getKey(alias, password.toCharArray());
			// Base64.DEFAULT wraps lines and appends a newline, so the stored key and certificate
			// strings contain line breaks.
			byte[] encodedCert = Base64.encode(keyStore.getCertificate(alias).getEncoded(), Base64.DEFAULT);
			byte[] encodedKey = Base64.encode(key.getEncoded(), Base64.DEFAULT);
			String keyString = new String(encodedKey);
			String certString = new String(encodedCert);
			setCbrowserKey(keyString);
			setCbrowserCert(certString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ServerPolicy getInstance() {
		// Locks on ServerPolicy.class so concurrent callers share one instance. It only creates an
		// empty ServerPolicy and does not load any policy.
		synchronized (ServerPolicy.class) {
			if (instance == null) {
				instance = new ServerPolicy();
			}
		}
		return instance;
	}
	
	public static void initialize() {
		
		// Loads the stored policy element, which is null if applyPolicyXml has never stored one.
		instance = getInstance();
		instance.loadFromXml( PolicyStore.getPolicy() );
	}
	
	public static String getPolicy() {
		return getSetting("TAPolicy", "policy");
	}
	
	public static ServerPolicy getReadyInstance() {
		
		// Loads only when no instance exists; if getInstance already created one, it is returned
		// as is, without the stored policy being loaded.
		if ( instance == null )
			initialize();
		return instance;
	}
}
