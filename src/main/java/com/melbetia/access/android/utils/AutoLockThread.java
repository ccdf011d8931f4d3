package com.melbetia.access.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.ui.ScrLogin;

/**
 * Polls every 5 s and locks the app once idle time exceeds timeoutMs. currentActivity is static
 * and shared by all instances.
 */
public class AutoLockThread extends Thread
{
  private static Activity currentActivity = null;
  private boolean finished;
  private long lastActiveTime;
  private long timeoutMs;

  public AutoLockThread(Context paramContext, long paramLong)
  {
    this.timeoutMs = paramLong;
    this.finished = false;
  }

  /**
   * Order: mark locked, open ScrLogin from currentActivity, send the event, then clear the session
   * and finish activities. currentActivity must be non-null.
   */
  public void lockScreen()
  {
    Main.unlocked = false;
    AppLogger.logInfo("autolock", "showLoginScreen");
    Intent localIntent = new Intent(currentActivity, ScrLogin.class);
    localIntent.putExtra("userType", "newUserLocked");
    currentActivity.startActivity(localIntent);
    Main.postToChain(47, null, 8);
    Main.clearSession();
    Main.finishActivities();
  }

  public synchronized void updateActivity(Activity paramActivity)
  {
    this.lastActiveTime = System.currentTimeMillis();
    currentActivity = paramActivity;
  }

  public synchronized void interruptSleep()
  {
    interrupt();
  }

  public void startWithActivity(Activity paramActivity)
  {
    start();
    if (paramActivity != null)
      currentActivity = paramActivity;
  }

  public void stopLocking()
  {
    this.finished = true;
    interruptSleep();
  }

  public void setActivity(Activity paramActivity)
  {
    if (paramActivity != null)
      currentActivity = paramActivity;
  }

  @Override
  public void run()
  {
    AppLogger.logInfo("autolock", "autolock run");
    updateActivity(currentActivity);
    do
    {
      // Idle time is measured before the sleep, so a lock can come up to 5 s after the timeout
      // passes.
      long l = System.currentTimeMillis() - this.lastActiveTime;
      // A negative value means the clock went back, so the idle clock restarts from now.
      if (l < 0L)
      {
        this.lastActiveTime = System.currentTimeMillis();
        l = 0L;
      }
      AppLogger.logInfo("autolock", "Application is idle for " + l + " ms");
      try
      {
        // An interrupt only ends the sleep early. The loop exits only once finished is set.
        Thread.sleep(5000L);
      }
      catch (InterruptedException localInterruptedException)
      {
        AppLogger.logInfo("autolock", "AutoLockThread interrupted!");
      }
      // A non-positive timeout is refetched from Main on each pass until it becomes positive.
      if (this.timeoutMs <= 0L)
        this.timeoutMs = Main.getAutolockTimeout();
      if (this.timeoutMs > 0L && l > this.timeoutMs)
        lockScreen();
    }
    while (!this.finished);
    AppLogger.logInfo("autolock", "Finishing AutoLockThread thread");
  }
}
