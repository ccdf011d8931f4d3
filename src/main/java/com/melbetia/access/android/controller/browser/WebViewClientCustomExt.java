/*
 * Same forwarding as WebViewClientCustom, built on WebViewClientClassicExt. Page events and errors
 * go to WebViewCallbacks before the base class, and URL overriding is left to the callbacks.
 * Client certificate requests proceed with the key and chain stored through setClientCertificate.
 */
package com.melbetia.access.android.controller.browser;

import android.graphics.Bitmap;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.webkit.WebViewClientClassicExt;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class WebViewClientCustomExt extends WebViewClientClassicExt
{
	private WebViewCallbacks webviewCallbacks;
	private PrivateKey clientCertPrivateKey;
	private X509Certificate[] certificatesChain;
	
	public WebViewClientCustomExt(WebViewCallbacks webviewCallbacks)
	{
		this.webviewCallbacks = webviewCallbacks;
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		this.webviewCallbacks.onPageFinished(view, url);
		
		super.onPageFinished(view, url);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		this.webviewCallbacks.onPageStarted(view, url, favicon);
		
		super.onPageStarted(view, url, favicon);
	}
	
	public void onReceivedClientCertRequest(WebView view,
			ClientCertRequest handler, String host_and_port)
	{
		// Uses the key and chain from the last setClientCertificate call; both are null before any
		// call.
		handler.proceed(clientCertPrivateKey, certificatesChain);
	};
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl)
	{
		this.webviewCallbacks.onReceivedError(view, errorCode, description,
				failingUrl);
		
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	public void setClientCertificate(PrivateKey privateKey, X509Certificate[] chain)
	{
		this.clientCertPrivateKey = privateKey;
		this.certificatesChain = chain;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Returns the callbacks' decision directly, without calling the base class.
		return this.webviewCallbacks.shouldOverrideUrlLoading(view, url);
	};
}
