package com.melbetia.access.android.mdm;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.melbetia.access.android.GcmRegistrationManager;
import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.AlarmScheduler;
import com.melbetia.access.android.notification.AlertNotifier;
import com.melbetia.access.android.receiver.PasscodeEnforceAlarmReceiver;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Device admin callbacks. They keep Main's admin flag and the GCM admin state in step with the
 * admin status.
 */
public class DemoDeviceAdminReceiver extends DeviceAdminReceiver {
	@Override
	public void onDisabled(Context context, Intent intent) {
		super.onDisabled(context, intent);
		Main.deviceAdminActive = false;
		Toast.makeText(context, "Device admin disabled", Toast.LENGTH_LONG)
				.show();
		AppLogger.logInfo("mdm", "onDisabled");
		GcmRegistrationManager.getInstance().updateAdminStatus(false);	
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		super.onEnabled(context, intent);
		Main.deviceAdminActive = true;
		Toast.makeText(context, "Device admin enabled", Toast.LENGTH_LONG)
				.show();
		AppLogger.logInfo("mdm", "onEnabled");
		GcmRegistrationManager.getInstance().updateAdminStatus(true);
	}

	/**
	 * Called when the user changes the device password. If the password
	 * meets the policy, stops the passcode enforcement alarm, cancels the
	 * password notification and reports whether a passcode is present.
	 * 
	 * @param context The context in which the broadcast is received.
	 * @param intent The broadcast intent.
	 */
	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		super.onPasswordChanged(context, intent);
		AppLogger.logDebug("mdm", "onPasswordChanged called for MarbleAccess ");
		PasscodePolicyManager passwordPolicy = PasscodePolicyManager.getInstance();
		// If the new password does not meet policy, the enforcement alarm and the notification
		// stay in place.
		if (passwordPolicy.isPasswordSufficient()) {
			AlarmScheduler.cancelAlarm(3600000L,
					PasscodeEnforceAlarmReceiver.class);
			AlertNotifier.getInstance().cancel(1002);
			// The presence check and its report run on their own thread, not on the broadcast
			// thread.
			checkPasscodePresence();
		}
	}

	/**
	 * Called when the device password is about to expire; shows whether
	 * the expiration time has already passed.
	 * 
	 * @param context The context in which the broadcast is received.
	 * @param intent The broadcast intent.
	 */
	@Override
	public void onPasswordExpiring(Context context, Intent intent) {
		super.onPasswordExpiring(context, intent);
		final int msgId;

		// Main.devicePolicyManager must be set before this broadcast arrives.
		// getPasswordExpiration returns 0 when no expiration is set, so delta is negative and the
		// past message shows.
		final long expr = Main.devicePolicyManager.getPasswordExpiration(new ComponentName(
				context, DemoDeviceAdminReceiver.class));
		final long delta = expr - System.currentTimeMillis();

		// A delta of exactly 0 counts as future.
		if (delta < 0) {
			msgId = R.string.expiration_status_past;
		} else {
			msgId = R.string.expiration_status_future;
		}
		Toast.makeText(context, context.getString(msgId), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Logs a failed password attempt.
	 * 
	 * @param context The context in which the broadcast is received.
	 * @param intent The broadcast intent.
	 */
	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		super.onPasswordFailed(context, intent);
		AppLogger.logInfo("mdm", "onPasswordFailed");
	}

	/**
	 * Logs a successful password entry.
	 * 
	 * @param context The context in which the broadcast is received.
	 * @param intent The broadcast intent.
	 */
	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		super.onPasswordSucceeded(context, intent);
		AppLogger.logInfo("mdm", "onPasswordSucceeded");
	}

	private void checkPasscodePresence() {
		PasscodeCheckThread passcodeThread = new PasscodeCheckThread(this);
		passcodeThread.start();
	}
	

}
