package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Runs the messenger screen's requests on the UI thread: 1 show progress, 2 hide progress, 3 reload
 * the shown messages, 4 load the messenger URL with the one-time session id from operation 80.
 */
class MessengerHandler extends Handler {
	final MarbleMessengerActivity activity;

	MessengerHandler(MarbleMessengerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.progressBar.setVisibility(View.VISIBLE);
			break;
		case 2:
			activity.progressBar.setVisibility(View.GONE);
			break;
		case 3:
			activity.reloadMessages();
			break;
		case 4:
			activity.messengerWebView.loadUrl(activity.currentUrl + "&otlc="
					+ activity.sessionController.getSessionId());
			break;
		}
	}
}
