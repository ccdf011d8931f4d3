/*
 * Passes log messages to android.util.Log only when Main.loggingEnabled is on and the shared
 * static level is at or below the message's priority.
 */
package com.melbetia.access.android.utils;

import android.util.Log;

import com.melbetia.access.android.Main;

/**
 * Utility class to log application events
 * 
 */
public class AppLogger {
	/**
	 * With the default INFO, logDebug prints nothing, while info, warning and error messages still
	 * pass.
	 */
	public static int level = Log.INFO;

	public static void logDebug(String tag, String msg) {

		if (Main.loggingEnabled && level <= Log.DEBUG) 
			Log.d(tag, msg);		
	}

	public static void logInfo(String tag, String msg) {
		if (Main.loggingEnabled && level <= Log.INFO) 
			Log.i(tag, msg);				
	}

	public static void logError(String tag, String msg) {

		if (Main.loggingEnabled && level <= Log.ERROR) 
			Log.e(tag, msg);	
	}

	public static void logWarning(String tag, String msg) {

		if (Main.loggingEnabled && level <= Log.WARN) 
			Log.w(tag, msg);					
	}

}
