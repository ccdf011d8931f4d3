/*
 * Switches the VPN by the foreground app. Each start command launches an AppLaunchThread, and
 * checkForegroundApp compares the top task's package with a watched list and with a second
 * package. Nothing happens unless Main reports the service enabled. A watched app in front
 * connects the VPN unless PolicyStore's status is already connected or connecting. The second
 * package in front disconnects it unless the status is already disconnected or disconnecting.
 */
package com.melbetia.access.android.mdm;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.controller.vpn.VpnHelper;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.policy.VpnConfig;

import java.util.ArrayList;

public class StarStoptAppLauchService extends Service {

	private ArrayList watchedPackages = new ArrayList();
	private final Handler launchHandler = new AppLaunchHandler(this);
	String primaryAppPackage;
	String secondaryAppPackage;
	private String connectionState;

	public void checkForegroundApp() {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		primaryAppPackage = "com.salesforce.crm";
		secondaryAppPackage = "com.facebook.katana";

		// getRunningTasks(1) returns at most the most recent task, the one in front.
		ComponentName foreGroundApp = mActivityManager.getRunningTasks(1)
				.get(0).topActivity;

		connectionState = PolicyStore.getVpnStatus();

		// Tracking packages for which this service will update state of VPN
		// (On/Off)
		watchedPackages.clear();
		// The list is cleared and refilled on each call, so repeated checks do not pile up
		// duplicate entries.
		watchedPackages.add("com.salesforce.crm");
		watchedPackages.add("com.bt.bms");

		if (watchedPackages != null) {
			// At most one connect or disconnect happens per call, because each branch breaks right
			// after acting; the log lines run only when no action was taken.
			for (int i = 0; i < watchedPackages.size(); i++) {
				System.out.println((String) watchedPackages.get(i));

				if (foreGroundApp.getPackageName().equals(
						watchedPackages.get(i))) {
					/*
					 * Check for the list which app is opened and for which we
					 * need to turn on the VPN
					 */

					if (Main.isServiceEnabled()
							&& !connectionState.equals("CONNECTED")
							&& !connectionState.equals("CONNECTING")) {
						// Connects to the first address that VpnConfig lists.
						VpnHelper.connect(null, VpnConfig.getInstance().getIpAddresses()[0]);
						break;
					}
					Log.e("Service Started", "APP LAUNCHED"
							+ watchedPackages);

				} else if (foreGroundApp.getPackageName().equals(
						secondaryAppPackage)) {
					if (Main.isServiceEnabled()
							&& !connectionState.equals("DISCONNECTED")
							&& !connectionState.equals("DISCONNECTING")) {
						VpnHelper.disconnect(null);
						break;
					}
					Log.e("Service Started", "APP lauched"
							+ secondaryAppPackage);
				}

			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.e("Service Started(Start command)", "Start command");
		AppLaunchThread appLaunchThread = new AppLaunchThread(this);
		appLaunchThread.start();
		// Sticky, so the system recreates the service after a kill and calls this again with a
		// null intent.
		return START_STICKY;
	}

}
