package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

class LoginScreenHandler extends Handler {
	final ScrLogin activity;

	LoginScreenHandler(ScrLogin activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// 100 shows the login form, 101 the device-disabled screen. Other values are ignored.
		switch (msg.what) {
		case 100:
			activity.showLogin();
			break;
		case 101:
			activity.showDeviceDisabled();
			break;
		}
	}
}
