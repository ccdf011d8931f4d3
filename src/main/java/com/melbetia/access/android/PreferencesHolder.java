package com.melbetia.access.android;

import android.content.SharedPreferences;

/**
 * Holds a static reference to the shared preferences.
 */
public abstract class PreferencesHolder
{

	/**
	 * Nothing here assigns it, so it stays null until a caller does.
	 */
	public static SharedPreferences preferences = null;
}
