package com.melbetia.access.android.fragmenttest;

import android.os.Handler;
import android.os.Message;

/**
 * Settings list handler: message 100 lays the screen out again.
 */
class SettingListHandler extends Handler {

	final SettingListActivity activity;

	SettingListHandler(SettingListActivity activity) {
		// Binds to the looper of the constructing (UI) thread.
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			this.activity.setupLayout();
			break;
		}
	}
}
