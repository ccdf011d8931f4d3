/*
 * Background thread that locks the app after inactivity. updateActivity records the time and the
 * current Activity; run wakes every 5 seconds, compares idle time with the timeout and, once it is
 * exceeded, starts the login screen and ends the session. currentActivity is static, so every
 * instance shares it.
 */
package com.melbetia.access.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.ui.ScrLogin;

public class AutoLockThread extends Thread
{
  private static Activity currentActivity = null;
  private boolean finished;
  private long lastActiveTime;
  /**
   * A timeout of zero or below is reloaded from Main on each pass; while it stays so, nothing
   * locks.
   */
  private long timeoutMs;

  public AutoLockThread(Context context, long timeoutMs)
  {
    this.timeoutMs = timeoutMs;
    this.finished = false;
  }

  public void lockScreen()
  {
    Main.unlocked = false;
    AppLogger.logInfo("autolock", "showLoginScreen");
    // currentActivity must be set, since it is both the Intent's context and the activity starting
    // the login screen.
    Intent intent = new Intent(currentActivity, ScrLogin.class);
    intent.putExtra("userType", "newUserLocked");
    currentActivity.startActivity(intent);
    Main.postToChain(47, null, 8);
    Main.clearSession();
    Main.finishActivities();
  }

  public synchronized void updateActivity(Activity activity)
  {
    this.lastActiveTime = System.currentTimeMillis();
    currentActivity = activity;
  }

  public synchronized void interruptSleep()
  {
    interrupt();
  }

  public void startWithActivity(Activity activity)
  {
    start();
    if (activity != null)
      currentActivity = activity;
  }

  public void stopLocking()
  {
    this.finished = true;
    interruptSleep();
  }

  public void setActivity(Activity activity)
  {
    if (activity != null)
      currentActivity = activity;
  }

  @Override
  public void run()
  {
    AppLogger.logInfo("autolock", "autolock run");
    updateActivity(currentActivity);
    do
    {
      // Idle time is taken before the sleep, so with a 60000 ms timeout and 58000 ms idle this
      // pass does not lock; the next one sees about 63000 and locks.
      long idleMs = System.currentTimeMillis() - this.lastActiveTime;
      // A negative value means the clock moved back; the start time is reset so idle counts from
      // now.
      if (idleMs < 0L)
      {
        this.lastActiveTime = System.currentTimeMillis();
        idleMs = 0L;
      }
      AppLogger.logInfo("autolock", "Application is idle for " + idleMs + " ms");
      try
      {
        // interrupt, through interruptSleep or stopLocking, ends this wait early; stopLocking sets
        // finished first, so the loop exits after this pass.
        Thread.sleep(5000L);
      }
      catch (InterruptedException e)
      {
        AppLogger.logInfo("autolock", "AutoLockThread interrupted!");
      }
      if (this.timeoutMs <= 0L)
        this.timeoutMs = Main.getAutolockTimeout();
      if (this.timeoutMs > 0L && idleMs > this.timeoutMs)
        lockScreen();
    }
    while (!this.finished);
    AppLogger.logInfo("autolock", "Finishing AutoLockThread thread");
  }
}
