package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

import com.melbetia.access.android.R;

class SetPasswordHandler extends Handler {
	final ScrSetPassword activity;

	SetPasswordHandler(ScrSetPassword activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// 100 shows the form, 101 clears both fields, 102 shows the device-disabled screen and 103
		// the shield logo. Other values are ignored.
		switch (msg.what) {
		case 100:
			activity.setupViews();
			break;
		case 101:
			activity.passwordEditText.setText("");
			activity.confirmPasswordEditText.setText("");
			activity.passwordEditText.requestFocus();
			break;
		case 102:
			activity.showRootedDenial(R.string.titleFatalError, R.string.msg_device_disabled);
			break;
		case 103:
			activity.showShieldLogo();
			break;
		}
	}
}
