package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Switches the sign-in/sign-up screen's layout on the UI thread for the what codes its send*
 * methods post.
 */
class UserFlowHandler extends Handler {
	final ScrUserFlowSignInSignUp activity;

	UserFlowHandler(ScrUserFlowSignInSignUp activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			activity.showCreateAccount();
			break;
		case 101:
			activity.showTempPasswordLogin();
			break;
		case 102:
			activity.showVerifyMessage(msg.arg1);
			break;
		case 103:
			activity.showSignIn();
			break;
		case 104:
			activity.showVerifyCompleted();
			break;
		}
	}
}
