package com.melbetia.access.android.fragmenttest;

import android.os.Handler;
import android.os.Message;

/**
 * Security list handler: message 100, sent from any thread by sendUpdateMessage, recomputes the
 * rows on the UI thread.
 */
class SecurityListHandler extends Handler {

	final SecurityListActivity activity;

	SecurityListHandler(SecurityListActivity activity) {
		// Binds to the looper of the constructing (UI) thread.
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			this.activity.refreshList();
			break;
		}
	}
}
