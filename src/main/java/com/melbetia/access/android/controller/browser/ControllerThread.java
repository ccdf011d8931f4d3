/*
 * Thread whose run sends report code 7 with a null payload through the shared DeviceReporter
 * instance, away from the caller's thread.
 */
package com.melbetia.access.android.controller.browser;

import com.melbetia.access.android.controller.DeviceReporter;

class ControllerThread extends Thread {
	final BrowserController controller;

	ControllerThread(final BrowserController controller) {
		super();
		this.controller = controller;
	}

	public void run() {
		DeviceReporter.getInstance().sendReport(7, (Object) null);
	}
}
