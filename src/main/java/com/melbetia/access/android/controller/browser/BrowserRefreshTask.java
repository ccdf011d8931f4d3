/*
 * Runnable that, when run, calls savePagePdf on the activity held by the given controller.
 */
package com.melbetia.access.android.controller.browser;

class BrowserRefreshTask implements Runnable {
	final BrowserController controller;

	BrowserRefreshTask(final BrowserController controller) {
		super();
		this.controller = controller;
	}

	public void run() {
		controller.activity.savePagePdf();
	}
}
