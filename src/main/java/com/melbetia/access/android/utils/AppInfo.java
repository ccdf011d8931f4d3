package com.melbetia.access.android.utils;

import android.content.pm.PackageManager;
import android.os.Environment;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.database.PolicyStore;

/**
 * Facts about this app and the device storage it writes to.
 */
public class AppInfo {

	/**
	 * This app's own version name; "" when it cannot be read.
	 */
	public static String getVersionName() {
		try {
			return Main.context.getPackageManager().getPackageInfo(Main.context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * True when the external storage is mounted for reading and writing.
	 */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSdCardAvailable() {
		return isExternalStorageAvailable();
	}

	/**
	 * True when the external storage is writable and has room for the VPN client APK.
	 */
	public static boolean canDownload() {
		return isExternalStorageAvailable()
				&& Environment.getExternalStorageDirectory().getUsableSpace() > PolicyStore.getMarbleVpnApkSize();
	}
}
