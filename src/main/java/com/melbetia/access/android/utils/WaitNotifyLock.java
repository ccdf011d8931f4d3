package com.melbetia.access.android.utils;

/**
 * Class that provides synchronization object
 *
 */
public class WaitNotifyLock {
	private final Object internalLock = new Object();
	private boolean signalled;
	
	/**
	 * Wakes up one thread waiting in await()
	 */
	public void signal()
	{
		synchronized(internalLock)
		{
			signalled = true;
			internalLock.notify();
		}
	}
	
	/**
	 * Returns at once for a signal sent while no thread was waiting (the queue's start signals
	 * before its new thread may wait), and otherwise waits for the next one.
	 */
	public void await() throws InterruptedException
	{
		synchronized(internalLock)
		{
			while (!signalled)
				internalLock.wait();
			signalled = false;
		}
	}
}
