/*
 * Shows a two-button passcode enforcement dialog as soon as it is created, registering itself as
 * the index listener. Positive opens the system set-new-password screen with Main.adminComponent
 * and an explanation, then finishes; negative just finishes; any other index leaves the activity
 * open.
 */
package com.melbetia.access.android.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;

public class MarbleDialogActivity extends Activity implements OnIndexChangedListener {
	
	private int requestCode;
	
	public void launchSetPasscode() {
		Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, Main.adminComponent);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.msg_extra_explaination_passcode));
		startActivity(intent);
	}
	
	@Override
	public void onIndexChanged(int which) {
		switch (which) {
			case  DialogInterface.BUTTON_POSITIVE:
				launchSetPasscode();
				// The activity finishes right after launching, so returning from the password
				// screen doesn't show the dialog again.
				finish();
				break;
			case  DialogInterface.BUTTON_NEGATIVE:
				finish();
				break;
		}	
	}
	
	public void showAlert(String title, String msg) {

			requestCode = 1001;
			String okText = getString(R.string.dlg_ok);
			String cancelText = getString(R.string.dlg_cancel);
			DialogManager.getInstance().showTwoButtonMessageDialog(this, msg, title,
					okText, cancelText, this);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				showAlert(getString(R.string.passcode_enforcement_notification_alert_header), getString(R.string.passcode_enforcement_alert_text));
	}

}
