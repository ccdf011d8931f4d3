package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

/**
 * 100 shows the email screen again, 103 the temporary password screen. Other codes are ignored.
 */
class SignUpEnterpriseHandler extends Handler {
	final SignUpEnterpriseFragment fragment;

	SignUpEnterpriseHandler(SignUpEnterpriseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			fragment.showEnterpriseScreen();
			break;
		case 103:
			fragment.showTempPasswordScreen();
			break;
		}
	}
}
