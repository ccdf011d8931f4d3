package com.melbetia.access.android.controller.browser;

/**
 * On a network change, hides the progress indicator if it is showing; with no activity attached it
 * only logs.
 */
class NetworkStateTask implements Runnable {
	final BrowserController controller;

	NetworkStateTask(final BrowserController controller) {
		super();
		this.controller = controller;
	}

	public void run() {
		if (controller.activity != null) {
			// 0 and 8 match View.VISIBLE and View.GONE.
			boolean isVisible = controller.activity.getProgressVisibility() == 0;

			if (isVisible) {
				controller.activity.setProgressVisibility(8);
			}
		}

		com.melbetia.access.android.utils.AppLogger.logInfo("Network_state_changed",
				"statechanged:");
	}
}
