/*
 * Runs a dedicated looper thread and publishes its Handler through a static field, so other
 * threads can post Runnables to it. start launches the thread. getHandler blocks on the shared
 * lock until run has created the handler and notified; after that, callers get the same handler.
 */
package com.melbetia.access.android;

import android.os.Handler;
import android.os.Looper;

public class BackgroundUiHandler implements Runnable {

    private static final Object lock = new Object();
    private static Handler handler;

    public static final Handler getHandler()
    {
        // Double-checked: the lock is taken only while the handler is still unset. An interrupted
        // wait falls through and returns whatever the field holds, which may still be null.
        if(handler == null)
        {
            synchronized (lock)
            {
                if(handler == null)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (final InterruptedException ignored)
                    {
                    }
                }
            }
        }
        return handler;
    }
    static void start()
    {
        final Thread thread = new Thread(new BackgroundUiHandler(), "BackgroundUIHandlerThread");
        thread.start();
    }

    @Override
    public void run()
    {
        // The looper must be prepared on this thread before the Handler is built, because a
        // no-argument Handler binds to the current thread's looper.
        Looper.prepare();
        synchronized (lock)
        {
            handler = new Handler();
            // Publishes the handler and wakes a thread waiting in getHandler, under the same lock
            // it waits on.
            lock.notify();
        }
        Looper.loop();
    }
}
