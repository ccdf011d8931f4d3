/*
 * Handler that calls the fragment's initWebView when a message with what equal to 1 arrives; any
 * other code is ignored.
 */
package com.melbetia.access.android.fragmenttest;

import android.os.Handler;
import android.os.Message;

class WebviewMessageHandler extends Handler {
	final ApplicationInfoWebviewDetailFragment fragment;
	WebviewMessageHandler(ApplicationInfoWebviewDetailFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void handleMessage(Message msg) 
	{  

		switch (msg.what) 
		{
		case 1:

			fragment.initWebView();
			break;
		}
	}
}
