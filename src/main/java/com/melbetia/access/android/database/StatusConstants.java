/*
 * Shared text values for app states and for the keys of app records; the fields are public static
 * but not final, so an assignment anywhere changes the value for every user in the process.
 */
package com.melbetia.access.android.database;

/**
 * Status values and record keys used for apps.
 *
 */
public class StatusConstants {
	
	public static String accepted = "accepted";
	public static String unverified = "unverified";
	public static String verificationPending = "verificatonPending";
	public static String rejected = "rejected";
	public static String infoNotAvailable = "infoNotAvailable";
	public static String scanning = "scanning";
	public static String nameKey = "name";
	public static String appFullNameKey = "app_full_name";
	public static String hashKey = "hash";
	public static String appVersionKey = "app_version";
	public static String appActionKey = "app_action";
	public static String emptyValue = "";
	public static String  uninstalled = "uninstalled";
}
