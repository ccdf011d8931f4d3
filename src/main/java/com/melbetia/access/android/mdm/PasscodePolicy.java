/*
 * Plain holder for passcode rules. Fields without an initializer default to zero, and quality
 * defaults to null.
 */
package com.melbetia.access.android.mdm;

public class PasscodePolicy {
	public String quality;
	public int minLength = 4;
	public int ageDays;
	public int historyLength;
	public int minUppercase = 0;
	public int minLowercase = 1;
	public int minSymbols;
}
