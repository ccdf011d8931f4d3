package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the sign-in fragment's screen changes on the UI thread: 100 initial login, 104 account
 * chooser, 105 verifying data, 106 downloading policy. Other codes are ignored.
 */
class SignInEnterpriseHandler extends Handler {
	final SignInEnterpriseFragment fragment;

	SignInEnterpriseHandler(SignInEnterpriseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			fragment.showInitialLogin();
			break;
		case 104:
			fragment.showSelectExistingAccount();
			break;
		case 105:
			fragment.showVerifyingData();
			break;
		case 106:
			fragment.showDownloadingPolicy();
			break;
		}
	}
}
