package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Activation list handler for refreshing view.
 */
class ActivationListHandler extends Handler {
	
	// the owning activation list activity
	final ActivationListActivity activity;
	
	/**
	 * Constructor.
	 * @param activity
	 */
	ActivationListHandler(ActivationListActivity activity) {
		// The default Handler constructor binds to the constructing thread's looper.
		super();
		this.activity = activity;
	}
	
	/* 
	 * Refresh the view when the messages come.
	 */
	@Override
	public void handleMessage(Message msg) {
		// Only 100 triggers a layout refresh. Other codes are ignored.
		switch(msg.what) {
		case 100:
			this.activity.setupLayout();
			break;
		}
	}
}
