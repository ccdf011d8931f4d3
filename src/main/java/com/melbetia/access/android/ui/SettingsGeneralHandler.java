package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Tab host handler: message 100 builds the layout.
 */
class SettingsGeneralHandler extends Handler {

	final ScrSettingsGeneral activity;

	SettingsGeneralHandler(ScrSettingsGeneral activity) {
		// Binds to the looper of the constructing (UI) thread.
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			this.activity.setupViews();
			break;
		}
	}
}
