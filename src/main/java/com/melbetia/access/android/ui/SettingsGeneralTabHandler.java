package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

/**
 * General settings tab handler: message 100 builds the layout for the tab index in arg1.
 */
class SettingsGeneralTabHandler extends Handler {

	final SettingsGeneralTab activity;

	SettingsGeneralTabHandler(SettingsGeneralTab activity) {
		// Binds to the looper of the constructing (UI) thread.
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			this.activity.showSettingsLayout(msg.arg1);
			break;
		}
	}
}
