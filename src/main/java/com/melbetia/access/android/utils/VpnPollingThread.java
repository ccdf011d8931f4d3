package com.melbetia.access.android.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.network.VpnHeartbeat;

import java.util.List;

/**
 * This class is used for polling the status of VPN at regular intervals.
 * 
 */
public class VpnPollingThread extends Thread {

	private final String TAG = "heart";
	private boolean stopRequested;

	public VpnPollingThread(Context context) {
		AppLogger.logInfo(TAG,"VPN polling thread in main was null , newly created ");
		stopRequested = false;
	}

	private boolean isAppInForeground() {

		boolean returnValue = false;

		ActivityManager activityManager = (ActivityManager) Main.context.getSystemService(Context.ACTIVITY_SERVICE);
		// The first in the list of RunningTasks is always the foreground task.
		List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
		if (!list.isEmpty()) {
			ActivityManager.RunningTaskInfo foregroundTask = list.get(0);
			if ((foregroundTask.topActivity.getPackageName()).equals(Main.context.getPackageName())) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * The interrupt cuts the 5-second sleep short, so a stop request is seen without waiting out
	 * the interval.
	 */
	public synchronized void wakeUp() {
		interrupt();
	}
	
	public void stopPolling() {
		stopRequested = true;
		wakeUp();
	}

	/**
	 * Thread.start throws IllegalThreadStateException on a second call, so each instance can poll
	 * only once. Polling again after stopPolling needs a new instance.
	 */
	public void startPolling() {
		stopRequested = false;
		start();
	}

	@Override
	public void run() {

		AppLogger.logInfo(TAG, "VPNPollingThread run");
		while (true) {
			try {
				// The interrupt is caught here, so after stopPolling one more status check can
				// still run before the loop ends.
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				AppLogger.logInfo(TAG, "VPNPollingThread interrupted!");
			}
			if (isAppInForeground()) {
				
				//VPN status check is not applicable for Ironkey type VPNs.
				if(!VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey"))
				{
					boolean newVpnStatus = VpnHeartbeat.isVpnAlive();
					AppLogger.logInfo(TAG, "VPN status set in VPNPollingThread: " + newVpnStatus);
					// A message is posted only when the status changes. An unchanged status just
					// rewrites Main.vpnConnected.
					if (newVpnStatus != Main.vpnConnected) {
						Main.vpnConnected = newVpnStatus;
						Main.postToChain(49, newVpnStatus, 9);
					} else {
						Main.vpnConnected = newVpnStatus;
					}
				}
			} else {
				AppLogger.logInfo(TAG, "VPNPollingThread application is in background..");

			}
			if (stopRequested) {
				break;
			}
		}
		AppLogger.logInfo(TAG, "Finishing VPNPollingThread....");
	}
}
