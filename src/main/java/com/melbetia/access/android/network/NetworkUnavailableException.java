package com.melbetia.access.android.network;

/**
 * Thrown when no network is available.
 * 
 */
public class NetworkUnavailableException extends Exception {
	
	public NetworkUnavailableException(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * Returns only the message, so logs show no class name.
	 */
	@Override
	public String toString() {
		return getMessage();
	}
}
