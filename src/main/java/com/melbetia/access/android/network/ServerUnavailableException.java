package com.melbetia.access.android.network;

/**
 * Thrown when server is unavailable.
 * 
 */
public class ServerUnavailableException extends CommunicationException {
	
	public ServerUnavailableException(String detailMessage) {
		super(detailMessage);
	}
	
}
