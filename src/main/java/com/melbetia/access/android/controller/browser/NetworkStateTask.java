/*
 * Runnable that hides the controller activity's progress indicator if it is showing, then logs a
 * network-state message; a null activity skips only the hiding.
 */
package com.melbetia.access.android.controller.browser;

import android.view.View;

class NetworkStateTask implements Runnable {
	final BrowserController controller;

	NetworkStateTask(final BrowserController controller) {
		super();
		this.controller = controller;
	}

	public void run() {
		if (controller.activity != null) {
			boolean isVisible = controller.activity.getProgressVisibility() == View.VISIBLE;

			if (isVisible) {
				controller.activity.setProgressVisibility(View.GONE);
			}
		}

		com.melbetia.access.android.utils.AppLogger.logInfo("Network_state_changed",
				"statechanged:");
	}
}
