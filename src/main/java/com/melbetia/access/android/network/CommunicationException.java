package com.melbetia.access.android.network;

/**
 * Thrown when server communication error happened.
 * 
 */
public class CommunicationException extends Exception {
	
	public CommunicationException(String detailMessage) {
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
