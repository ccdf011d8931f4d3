/*
 * Thread that, when run, has ServerCommunicator send operation 40 with no data right away.
 */
package com.melbetia.access.android.utils;

import com.melbetia.access.android.network.ServerCommunicator;

class UpdateThread extends Thread
{
  final AutoUpdateTask task;

  UpdateThread(final AutoUpdateTask task)
  {
    this.task = task;
  }

  @Override
  public void run()
  {
    ServerCommunicator.getInstance().sendOperationNow(40, null);
  }
}
