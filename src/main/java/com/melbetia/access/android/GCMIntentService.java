package com.melbetia.access.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.android.gcm.GCMBaseIntentService;
import com.melbetia.access.android.controller.vpn.RevocationController;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.mdm.ActiveSyncSettingsListener;
import com.melbetia.access.android.mdm.DeviceInfo;
import com.melbetia.access.android.mdm.PasscodePolicy;
import com.melbetia.access.android.mdm.PasscodePolicyManager;
import com.melbetia.access.android.model.AppCatalogManager;
import com.melbetia.access.android.malware.MalwareManager;
import com.melbetia.access.android.messenger.MessengerNotifier;
import com.melbetia.access.android.utils.AppLogger;

import java.security.SecureRandom;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * A random long as a binary string, newly drawn each time the class loads. Here it is only put
	 * into the retry intent.
	 */
	private static final String retryToken = Long.toBinaryString(
			new SecureRandom().nextLong());

	/**
	 * Creates the service for the GCM sender id.
	 */
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * The value is added to elapsedRealtime, so it counts milliseconds. Returns 5 when nothing is
	 * stored or reading fails.
	 */
	private long getBackOff(){
		long returnLong = 5;
		try{
			// Also replaces the shared PreferencesHolder.preferences, with the same file that
			// setBackOff writes.
			PreferencesHolder.preferences = Main.context.getSharedPreferences("IKPreferences", Context.MODE_PRIVATE);
			returnLong = PreferencesHolder.preferences.getLong("GCM_BACK_OFF",5);
		}catch (Exception e){
			e.printStackTrace();
		}
		return returnLong;
	}

	private void setBackOff(long backOff){
		try{
			SharedPreferences.Editor editor = Main.context.getSharedPreferences("IKPreferences", Context.MODE_PRIVATE).edit();
			editor.putLong("GCM_BACK_OFF", backOff);
			// commit writes synchronously, so the doubled value is stored before this method
			// returns. Failures are only printed.
			editor.commit();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Action names match case-insensitively but are not trimmed, so " wipe" matches nothing.
	 * Unknown actions are ignored.
	 */
	private void handleAction(String action, Intent intent){
		if (action.equalsIgnoreCase("lock")){
				PasscodePolicyManager.getInstance().lockDevice();
		}else if (action.equalsIgnoreCase("wipe")){
				PasscodePolicyManager.getInstance().wipeDevice();
		}else if (action.equalsIgnoreCase("resetpasscode")){
			String newPasscode = intent.getStringExtra("passcode");
				PasscodePolicyManager.getInstance().resetPasscode(
						newPasscode);
		}else if (action.equalsIgnoreCase("deviceinfo")){
				DeviceInfo.getInstance().sendDeviceInfo();
		}else if (action.equalsIgnoreCase("rescan")){
			MalwareManager.getInstance().requestScan(61, true);
		}else if (action.equalsIgnoreCase("device_autoscan")){
			MalwareManager.getInstance().requestScan(61, true);
		}else if (action.equalsIgnoreCase("device_malware_found")){
			String bundleId = intent.getStringExtra("app_full_name");
			MalwareManager.codeNone = MalwareManager.codeWait;
			MalwareManager.getInstance().requestScan(61, false);
			MalwareManager.getInstance().reportUninstall(bundleId);
		}else if (action.equalsIgnoreCase("device_camera_disable")) {
			if (Main.deviceAdminActive && PasscodePolicyManager.getInstance().hasCamera()) {
				PasscodePolicyManager.getInstance().setCameraEnabled(false);
			}
		}else if (action.equalsIgnoreCase("device_camera_enable")){
			if (Main.deviceAdminActive && PasscodePolicyManager.getInstance().hasCamera()){
				PasscodePolicyManager.getInstance().setCameraEnabled(true);
			}
		}else if (action.equalsIgnoreCase("device_enforce_passcode")){
			if (Main.deviceAdminActive){
				PasscodePolicy pcPolicy = new PasscodePolicy();

				// Quality is copied even when empty. Numeric fields skip empty strings, and
				// non-numeric text makes parseInt throw, which is not caught here.
				if (intent.getStringExtra("passcode_quality") != null){
					pcPolicy.quality = intent.getStringExtra("passcode_quality");
				}
				if (intent.getStringExtra("min_passcode_length") != null && !intent.getStringExtra("min_passcode_length").equals("")){
					pcPolicy.minLength = Integer.parseInt(intent.getStringExtra("min_passcode_length"));
				}
				if (intent.getStringExtra("min_lowercase") != null && !intent.getStringExtra("min_lowercase").equals("")){
					pcPolicy.minLowercase = Integer.parseInt(intent.getStringExtra("min_lowercase"));
				}
				if (intent.getStringExtra("min_uppercase") != null && !intent.getStringExtra("min_uppercase").equals("")){
					pcPolicy.minUppercase = Integer.parseInt(intent.getStringExtra("min_uppercase"));
				}
				if (intent.getStringExtra("min_complex_chars") != null && !intent.getStringExtra("min_complex_chars").equals("")){
					pcPolicy.minSymbols = Integer.parseInt(intent.getStringExtra("min_complex_chars"));
				}
				if (intent.getStringExtra("passcode_age") != null && !intent.getStringExtra("passcode_age").equals("")){
					pcPolicy.ageDays = Integer.parseInt(intent.getStringExtra("passcode_age"));
				}
				if (intent.getStringExtra("passcode_history_length") != null && !intent.getStringExtra("passcode_history_length").equals("")){
					pcPolicy.historyLength = Integer.parseInt(intent.getStringExtra("passcode_history_length"));
				}
				// The policy is applied on its own thread, not on this service's worker thread.
				new ServiceCommandThread(this, pcPolicy).start();
			}
		}
		else if (action.equalsIgnoreCase("device_fetch_app_list")){
			AppCatalogManager.getInstance().fetchAppList();
		}
		else if (action.equalsIgnoreCase("device_vpn_access_revoked")){
			RevocationController vpnObj = new RevocationController();
			vpnObj.setRevocationEnabled(true);
		}
		else if (action.equalsIgnoreCase("device_vpn_access_granted")){
			RevocationController vpnObj = new RevocationController();
			vpnObj.setRevocationEnabled(false);
		}
		else if (action.equalsIgnoreCase("device_messenger_unread_message")){
			// Defaults are a null title, a count of 0 and no sound. Sound is on only for the exact
			// value "default".
			String title = null;
			int unreadCount = 0;
			boolean sound = false;
			if (intent.getStringExtra("notification_text") != null && !intent.getStringExtra("notification_text").equals("")){
				title = intent.getStringExtra("notification_text");
			}
			if (intent.getStringExtra("badge") != null && !intent.getStringExtra("badge").equals("")){
				unreadCount = Integer.parseInt(intent.getStringExtra("badge"));
			}
			if (intent.getStringExtra("sound") != null && !intent.getStringExtra("sound").equals("")){
				if (intent.getStringExtra("sound").equals("default")){
					sound = true;
				}
				else{
					sound = false;
				}
			}
			MessengerNotifier messengerObj = MessengerNotifier.getInstance();
			messengerObj.showAlert(title, unreadCount, !sound);
		}
		else if (action.equalsIgnoreCase("device_fetch_activesync_settings")){
			
			// Compared case-sensitively with lowercase "samsung".
			if (Main.activeSyncEnabled && DeviceInfo.getInstance().getManufacturer().equals("samsung")){
				ActiveSyncSettingsListener activeSyncObj = new ActiveSyncSettingsListener();
				activeSyncObj.fetchActiveSyncSettings();
			}
		}
		else if (action.equalsIgnoreCase("device_disable_activesync_settings")){
			if (Main.activeSyncEnabled && DeviceInfo.getInstance().getManufacturer().equals("samsung")){
				ActiveSyncSettingsListener activeSyncObj = new ActiveSyncSettingsListener();
				activeSyncObj.fetchRevokeReason();
			}
		}
		else if (action.equalsIgnoreCase("device_uninstall_apps")){
			AppCatalogManager.getInstance().fetchAppsToUninstall();
		}
	}

	/**
	 * Method called on device registered
	 */
	@Override
	protected void onRegistered(final Context context, String registrationId) {
		AppLogger.logInfo("mdm", "GCMIntentService onRegistered: " + registrationId);

		Intent notifyIntent = new Intent("com.melbetia.access.android.ON_REGISTERED");
		notifyIntent.putExtra("gcm_registration_id", registrationId);
		context.sendBroadcast(notifyIntent);
	}

	/**
	 * Method called on device unregistered.
	 */
	@Override
	protected void onUnregistered(final Context context, final String registrationId) {
		AppLogger.logInfo("mdm", "GCMIntentService onUnregistered: " + registrationId);
	}

	/**
	 * Method called on receiving a new message
	 */
	@Override
	protected void onMessage(final Context context, final Intent intent) {
		// Messages arriving before activation are dropped without being logged.
		if ( PolicyStore.isDeviceActivated() ) {
			// Only the extra keys are logged, as values may hold a passcode
			AppLogger.logInfo("mdm", "GCMIntentService onMessage received: : " + intent.getExtras().keySet().toString());
			String actionString = intent.getStringExtra("action");
			if (actionString != null) {
				AppLogger.logInfo("mdm", "GCMIntentService actionString : " + actionString);
				// Accepts a list such as ["lock","wipe"]. Brackets and quotes are stripped, giving
				// lock,wipe, and each action runs in order against the same intent's extras.
				actionString = actionString.replace("[", "").replace("]", "").replace("\"", "");
				String[] com = actionString.split(",");
				for (int i = 0; i < com.length; i++) {
					handleAction(com[i], intent);
				}
			}
		}
	}

	/**
	 * Method called on Error
	 */
	@Override
	protected void onError(Context context, String errorId) {
		if (errorId != null) {
			AppLogger.logError("GCMBaseIntentService", "GCMIntentService error: " + errorId);
			// These five codes are neither retried nor logged as unrecoverable.
			if ("ACCOUNT_MISSING".equals(errorId) ||
					"AUTHENTICATION_FAILED".equals(errorId) ||
					"INVALID_PARAMETERS".equals(errorId) ||
					"INVALID_SENDER".equals(errorId) ||
					"PHONE_REGISTRATION_ERROR".equals(errorId)) {
				// Not retried; only broadcast below
			}
			else if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
				long backOff = getBackOff();
				// Each SERVICE_NOT_AVAILABLE doubles the stored value: 5, 10, 20, 40. This alarm
				// uses the current value, and the next error uses the doubled one.
				long nextBackOff = backOff * 2;
				// Schedule retry
				final long retryTime = SystemClock.elapsedRealtime() + backOff;
				Intent retryIntent = new Intent("com.example.gcm.intent.RETRY");
				retryIntent.putExtra("token", retryToken);
				// Request code 0 returns the same PendingIntent for an equal intent, ignoring
				// extras. set then replaces a pending retry alarm instead of adding another.
				PendingIntent retryPIntent = PendingIntent.getBroadcast(context,
						0 /*requestCode*/, retryIntent, PendingIntent.FLAG_IMMUTABLE);
				AlarmManager am = (AlarmManager) context.getSystemService(
						Context.ALARM_SERVICE);
				// ELAPSED_REALTIME does not wake the device; the alarm fires the next time the
				// device is awake.
				am.set(AlarmManager.ELAPSED_REALTIME, retryTime, retryPIntent);
				setBackOff(nextBackOff);
			}
			else {
				AppLogger.logError("GCMBaseIntentService", "Unrecoverable error: " + errorId);
			}

			// Sent for every non-null errorId, whether retried or not. A null errorId does nothing
			// at all.
			Intent notifyIntent = new Intent("com.melbetia.access.android.ON_ERROR");
			notifyIntent.putExtra("gcm_error", errorId);
			context.sendBroadcast(notifyIntent);
		}
	}

}
