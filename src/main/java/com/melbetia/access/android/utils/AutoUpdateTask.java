/*
 * Timer task that, each time it fires, starts an UpdateThread so the server call runs on its own
 * thread. register adds this object to chain 3 with 1000, and handle answers -1 to every event.
 */
package com.melbetia.access.android.utils;

import java.util.TimerTask;

import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;

public class AutoUpdateTask extends TimerTask
  implements EventHandler
{
  private HandlerChain notifier;

  @Override
  public int handle(int paramInt, Object paramObject)
  {
    return -1;
  }

  public void startUpdateCheck()
  {
    new UpdateThread(this).start();
  }

  public void register()
  {
    this.notifier = ChainRegistry.getChain(3);
    this.notifier.addHandler(this, 1000);
  }

  @Override
  public void run()
  {
    AppLogger.logInfo("autoupdate", "autoupdate");
    startUpdateCheck();
  }
}
