package com.melbetia.access.android.utils;

/**
 * Class that provides synchronization object
 *
 */
public class WaitNotifyLock {
	private final Object internalLock = new Object();
	
	/**
	 * Wakes up one thread waiting in await()
	 */
	public void signal()
	{
		synchronized(internalLock)
		{
			internalLock.notify();
		}
	}
	
	/**
	 * A signal sent while no thread is waiting is not stored and is lost. As with Object.wait,
	 * this can also return without a signal.
	 */
	public void await() throws InterruptedException
	{
		synchronized(internalLock)
		{
			internalLock.wait();
		}
	}
}
