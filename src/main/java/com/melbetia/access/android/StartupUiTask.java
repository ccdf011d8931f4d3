/*
 * Runnable run on the background handler thread after a successful migration. It calls
 * Main.initialize through the thread's app reference, then dispatches event 72 with the migration
 * Operation on chain 15, so handlers see the event only after initialization.
 */
package com.melbetia.access.android;

import com.melbetia.access.android.network.Operation;

class StartupUiTask implements Runnable
{
	final StartupThread thread;
	private final Operation operation;

	StartupUiTask(StartupThread thread, Operation operation)
	{
		super();
		this.thread = thread;
		this.operation = operation;
	}

	@Override
	public void run()
	{
		thread.app.initialize();
		Main.postToChain(72, operation, 15);
	}
}
