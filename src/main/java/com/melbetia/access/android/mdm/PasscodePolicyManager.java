/*
 * Turns a PasscodePolicy into device-admin password settings and carries out lock, reset and wipe
 * commands through the shared Main.devicePolicyManager and Main.adminComponent. enforcePolicy
 * compares the requested quality with what the device already has. Only when the request is at
 * least as strong does it call applyPolicy, which sets every rule and stores the policy as JSON in
 * PolicyStore. It then restarts an hourly enforcement alarm. Lock, reset and wipe act only while
 * Main.deviceAdminActive is set, and otherwise just log.
 */
package com.melbetia.access.android.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.AlarmScheduler;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.notification.AlertNotifier;
import com.melbetia.access.android.receiver.PasscodeEnforceAlarmReceiver;
import com.melbetia.access.android.utils.AppLogger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PasscodePolicyManager {
	private static PasscodePolicyManager instance = null;
	
	private PasscodePolicyManager() {}
	
	/**
	 * The instance is created inside a lock on the class, so concurrent first calls get the same
	 * object.
	 */
	public static PasscodePolicyManager getInstance() {
		synchronized(PasscodePolicyManager.class) {
			if (instance == null) {
				instance = new PasscodePolicyManager();
			}
		}
		
		return instance;
	}
	
	private int parsePasscodeQuality(String passcodeQuality) {
		// Matching ignores case. Null or any unlisted name, such as "pin", maps to
		// PASSWORD_QUALITY_UNSPECIFIED, which is 0.
		int passcodeQualityConstant = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;

		if (passcodeQuality != null) {
			if (passcodeQuality.equalsIgnoreCase("alphabetic")) {
				passcodeQualityConstant = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
			} else if (passcodeQuality.equalsIgnoreCase("alphanumeric")) {
				passcodeQualityConstant = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
			} else if (passcodeQuality.equalsIgnoreCase("complex")) {
				passcodeQualityConstant = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
			} else if (passcodeQuality.equalsIgnoreCase("numeric")) {
				passcodeQualityConstant = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
			} 		


		}

		return passcodeQualityConstant;
	}

	private void sendPolicyJson(PasscodePolicy policy) {
		try {
			// Stores the policy in PolicyStore as a JSON string. If building the JSON fails, the
			// error is printed and nothing is stored.
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("passcode_quality", policy.quality);
			jsonObject.put("min_passcode_length", policy.minLength);
			jsonObject.put("min_lowercase", policy.minLowercase);
			jsonObject.put("min_uppercase", policy.minUppercase);
			jsonObject.put("min_complex_chars", policy.minSymbols);
			jsonObject.put("passcode_age", policy.ageDays);
			jsonObject.put("passcode_history_length", policy.historyLength);
			
			PolicyStore.setAdminPasscodePolicy(jsonObject.toString());
		} catch (JSONException je) {
			je.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean isCameraDisabled() {
		// Passing null asks whether any admin has the camera disabled, not just this app.
		return Main.devicePolicyManager.getCameraDisabled(null);
	}
	
	private int getPasswordQuality() {
		ArrayList<ComponentName> active_admins = (ArrayList<ComponentName>)Main.devicePolicyManager.getActiveAdmins();      
		
		// Starts at -1, so an empty admin list returns -1. A null list falls back to the aggregate
		// quality from getPasswordQuality(null). Otherwise the strongest quality among the active
		// admins wins.
		int maxPasscodeStrength = -1;

		if (active_admins != null) {
			for(int i=0; i<active_admins.size(); i++) {
				ComponentName cm = active_admins.get(i);
				if (cm != null) {
					AppLogger.logError("DeviceAdmin", "Active admin = " + cm.getPackageName());
					
					AppLogger.logError("DeviceAdmin", "getPasswordQuality = " + Main.devicePolicyManager.getPasswordQuality(cm));
					int currentAdminPasscodeStrength = Main.devicePolicyManager.getPasswordQuality(cm);
		
					
					if (currentAdminPasscodeStrength > maxPasscodeStrength) {
						maxPasscodeStrength = currentAdminPasscodeStrength;
					}
				}
			}
		}
		else {
			maxPasscodeStrength =  Main.devicePolicyManager.getPasswordQuality(null);
		}		
				
		return maxPasscodeStrength;
	}
	
	private int getCurrentSecurityPolicy() {
		
		int currentSecurityPolicy = 0;
		
		// A value of 1 for lock_pattern_autolock short-circuits to 11. Any other value, including
		// a missing setting read as 0, uses the strongest admin quality.
		int systemLocked = Settings.System.getInt(Main.context.getContentResolver(), "lock_pattern_autolock", 0);
		
		if (systemLocked == 1) {
			currentSecurityPolicy = 11;
		}
		else {
		
		currentSecurityPolicy = getPasswordQuality();
		
		}
		
		return currentSecurityPolicy;	
	}
	
	public void applyPolicy(PasscodePolicy policy) {
		int passcodeQualityConstant = parsePasscodeQuality(policy.quality);
		Main.devicePolicyManager.setPasswordQuality(Main.adminComponent, passcodeQualityConstant);
		Main.devicePolicyManager.setPasswordMinimumLength(Main.adminComponent, policy.minLength);
		Main.devicePolicyManager.setPasswordMinimumLowerCase(Main.adminComponent, policy.minLowercase);
		Main.devicePolicyManager.setPasswordMinimumUpperCase(Main.adminComponent, policy.minUppercase);
		Main.devicePolicyManager.setPasswordMinimumSymbols(Main.adminComponent, policy.minSymbols);
		Main.devicePolicyManager.setPasswordHistoryLength(Main.adminComponent, policy.historyLength);
		// A positive age is converted to milliseconds, so 30 days becomes 2,592,000,000 ms. Zero
		// or a negative age sets a timeout of 0, which means the passcode never expires.
		if (policy.ageDays > 0) {
			final long milliseconds = TimeUnit.MILLISECONDS.convert(policy.ageDays, TimeUnit.DAYS); 

			Main.devicePolicyManager.setPasswordExpirationTimeout(Main.adminComponent, milliseconds);
		} else {
			Main.devicePolicyManager.setPasswordExpirationTimeout(Main.adminComponent, 0L);
		}
		sendPolicyJson(policy);
	}
	
	public void resetPasscode(String newPasscode) {
		if (Main.deviceAdminActive) {
		int deviceMinPasswordQuality = Main.devicePolicyManager.getPasswordQuality(Main.adminComponent);
		
		if (Main.devicePolicyManager.getPasswordMinimumLength(Main.adminComponent) > 0) {
		}
		
		
		// A null or empty passcode is replaced by a fixed default before the reset.
		if (newPasscode == null || newPasscode.length() <= 0) {
			newPasscode = "1234";
		}
		
		
		AppLogger.logInfo("mdm" , "GCMIntentService reset device passcode now");
				
		 // Flag 0 requests no reset options. The result is only logged, and the device is locked
		 // whether or not the reset succeeded.
		 boolean success = Main.devicePolicyManager.resetPassword(newPasscode, 0);
		 
		 

		 AppLogger.logDebug("mdm" , "GCMIntentService reset device passcode status: " + success);
				
		Main.devicePolicyManager.lockNow();
		}
		else {
			AppLogger.logInfo("mdm" , "Passcoe Reset Command => Device Admin Disbaled" );
	
		}
	}
	
	public void setCameraEnabled(boolean enabled) {
		// status is true when another admin has disabled the camera but this one has not. In that
		// case this admin's setting is left alone, because the camera stays off while any admin
		// disables it.
		boolean status = (isCameraDisabled() && !Main.devicePolicyManager.getCameraDisabled(Main.adminComponent));

		if (!status) {
			if (enabled) {
				// Enabling only clears a block this admin set itself, while disabling always sets
				// it.
				if (Main.devicePolicyManager.getCameraDisabled(Main.adminComponent)) {
					Main.devicePolicyManager.setCameraDisabled(Main.adminComponent, false);
				}
			} else {
				Main.devicePolicyManager.setCameraDisabled(Main.adminComponent, true);
			}
		}
	}
	
	public void lockDevice() {
		if (Main.deviceAdminActive) {
		AppLogger.logInfo("mdm", "GCMIntentService Locking device now");
		Main.devicePolicyManager.lockNow();
		}
		else {
			AppLogger.logInfo("mdm" , "Lock Command => Device Admin Disbaled" );
	
		}
	}
	
	public void enforcePolicy(PasscodePolicy policy) {
		String adminPasscodeQuality = policy.quality;
		
		AppLogger.logDebug("MarbleDevicePolicyManager", "adminPasscodeQuality = " + adminPasscodeQuality);
		
		int deviceAdminPasscodeQualityConstant = parsePasscodeQuality(adminPasscodeQuality);
		
		AppLogger.logDebug("MarbleDevicePolicyManager", "deviceAdminPasscodeQualityConstant = " + deviceAdminPasscodeQualityConstant);
		
		int currentDeviceLockSecurityPolicy = getCurrentSecurityPolicy();
		
		AppLogger.logDebug("MarbleDevicePolicyManager", "currentDeviceLockSecurityPolicy = " + currentDeviceLockSecurityPolicy);
		
		
		
		// Example: a requested "alphanumeric" (0x50000) against a device at numeric (0x20000)
		// passes and is applied. With lock_pattern_autolock at 1 the current value is 11, so any
		// named quality passes but an unspecified request (0) does not.
		if (deviceAdminPasscodeQualityConstant >= currentDeviceLockSecurityPolicy) {
			AppLogger.logDebug("MarbleDevicePolicyManager", "deviceAdminPasscodeQualityConstant >= currentDeviceLockSecurityPolicy " );
			PolicyStore.setAdminPasscodePolicyStatus(100);
			applyPolicy(policy);
			
			// Cancels the PasscodeEnforceAlarmReceiver alarm and clears notification 1002. It then
			// schedules the alarm again to repeat every 3600000 ms, which is one hour.
			AlarmScheduler.cancelAlarm(3600000L, PasscodeEnforceAlarmReceiver.class);

			AlertNotifier.getInstance().cancel(1002);

			AlarmScheduler.scheduleRepeating(3600000L, PasscodeEnforceAlarmReceiver.class);
	
		}
		else {
			
			AppLogger.logDebug("MarbleDevicePolicyManager", "Higher (More restrictive passcode policy already set on device ");
			
		}
		
	}

	
	public void wipeDevice() {
		if (Main.deviceAdminActive) {
		AppLogger.logInfo("mdm" , "GCMIntentService wiping device data now");
		// Flag 0 wipes user data with no extra wipe options.
		Main.devicePolicyManager.wipeData(0);
		}
		else {
			AppLogger.logInfo("mdm" , "Wipe Command => Device Admin Disbaled" );
	
		}
	}
	
	public boolean hasCamera() {
		PackageManager pckMgr = Main.context.getPackageManager();
		boolean hasFrontCamera = pckMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		boolean hasBackCamera = pckMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		
		return (hasFrontCamera || hasBackCamera);
	}
	
	public boolean isPasswordSufficient() {
		return Main.devicePolicyManager.isActivePasswordSufficient();
	}	
	
	public boolean hasActiveAdmin() {
		// Returns false both when no admin is active (-1) and when the quality is unspecified (0).
		int passcodeQuality = getPasswordQuality();
		
		return (passcodeQuality > 0);
	}

}
