/*
 * Forwards each broadcast it receives to MarbleConnectivityChangeService by starting that service
 * with an Intent carrying the same action.
 */
package com.melbetia.access.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melbetia.access.android.mdm.MarbleConnectivityChangeService;

public class ConnectivityChangeReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    Intent localIntent = new Intent(paramContext, MarbleConnectivityChangeService.class);
    localIntent.setAction(paramIntent.getAction());
    paramContext.startService(localIntent);
  }
}
