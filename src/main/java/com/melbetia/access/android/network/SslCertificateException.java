/*
 * Certificate failure as an SSLException; toString gives only the message, without the class name.
 */
package com.melbetia.access.android.network;

import javax.net.ssl.SSLException;

/**
 * Thrown when SSL certificate is invalid.
 * 
 */
public class SslCertificateException extends SSLException {
	
	public SslCertificateException(String detailMessage) {
		super(detailMessage);
	}
	
	@Override
	public String toString() {
		return getMessage();
	}
}
