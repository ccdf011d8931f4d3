/*
 * Runs the Version2 migration off the main thread and wraps its boolean result in an Operation
 * with result code 72. On success, it posts StartupUiTask to the background handler, which
 * initializes the app before posting the event. On failure, it posts event 72 to chain 15
 * directly, without initialize.
 */
package com.melbetia.access.android;

import com.melbetia.access.android.controller.MigrationHelper;
import com.melbetia.access.android.network.Operation;

class StartupThread extends Thread
{
	final Main app;

	StartupThread(Main app)
	{
		super();
		this.app = app;
	}

	@Override
	public void run()
	{
		boolean status = MigrationHelper.migrate("Version2");
		Operation operation = new Operation();
		operation.setResult(Boolean.valueOf(status));
		operation.setResultCode(72);

		if(status)
		{
			// getHandler may block until BackgroundUiHandler's looper thread is ready.
			BackgroundUiHandler.getHandler().post(new StartupUiTask(this, operation));
		}
		else
		{
			Main.postToChain(72, operation, 15);
		}
	}
}
