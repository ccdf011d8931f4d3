package com.melbetia.access.android.utils;

import android.os.Build;

import com.melbetia.access.android.controller.activation.Activator;

import java.io.File;

public class RootDetector {

	private static String TAG = RootDetector.class.getName();
	private static int rootState = -1; //0 = not rooted, 1 = rooted, -1 = unchecked
	/**
	 * determine if device is rooted
	 */
	public static boolean isSecurityCompromised() {
		// Returns the value kept in PolicyStore, not the result of the checks in this class.
		return com.melbetia.access.android.database.PolicyStore.isDeviceRooted();
	}

	/**
	 * Runs several checks to determine if the device is rooted; the result is cached.
	 * 
	 * @return true if device is rooted
	 */
	public static boolean isDeviceRooted() {

		//check if this value has been determined yet
		if (rootState >= 0) {
			return (rootState == 1);
		}

		// Checks run in this order and stop at the first positive. The outcome stays in rootState,
		// so later calls skip the checks for the life of the process.
		if (checkRootAccessMethods()) {
			rootState = 1;
			return true;
		} 

		else if (hasTestKeys()) {
			rootState = 1;
			return true;
		} 

		else if (hasSuperuserApk()) {
			rootState = 1;
			return true;
		} 

		else if (hasSuBinary()) {
			rootState = 1;
			return true;
		} 

		else {
			rootState = 0;
			return false;
		}
	}

	/**
	 * device is signed with the test keys
	 */
	public static boolean hasTestKeys() {
		String buildTags = Build.TAGS;
		return buildTags != null && buildTags.contains("test-keys");
	}

	/**
	 * device is rooted if superuser.apk is located
	 */
	public static boolean hasSuperuserApk() {
		try {
			return (new File("/system/app/Superuser.apk").exists());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * device is rooted if the superuser "su" binary is found
	 */
	public static boolean hasSuBinary() {
		// "which" prints nothing when there is no su.
		java.util.ArrayList suPaths = new ShellCommandRunner().runCommand(ShellCommandRunner.SuLookupCommand.su_bin);
		return (suPaths != null && !suPaths.isEmpty());
	}

	
	/**
	 * A result of 0 from an Activator check counts as root. The checks run in the order 3, 1, 2
	 * and stop at the first 0.
	 */
	private static boolean checkRootAccessMethods() {
		int fileResult = Activator.getInstance().checkRootAccessMethod3();
		AppLogger.logInfo("File Acces Result", "File Acces Result = " +fileResult);
		if(fileResult==0)
			return true;
		int fileAccessResult = Activator.getInstance().checkRootAccessMethod1();
		AppLogger.logInfo("File Acces Result", "File Acces Result = " +fileAccessResult);
		if(fileAccessResult == 0)
			return true;
		fileAccessResult = Activator.getInstance().checkRootAccessMethod2();
		AppLogger.logInfo("File Acces Result", "Busy box method Acces Result = " +fileAccessResult);
		if(fileAccessResult ==0)
			return true;
		return false;
	}
}
