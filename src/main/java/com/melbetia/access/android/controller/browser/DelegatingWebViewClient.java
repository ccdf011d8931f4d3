/*
 * WebViewClient that forwards page start, page finish, error and URL-override events to a
 * WebViewCallbacks listener given at construction. For the first three it calls the listener first
 * and then the base WebViewClient method. For URL overriding it returns only the listener's
 * answer.
 */
package com.melbetia.access.android.controller.browser;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DelegatingWebViewClient extends WebViewClient {
	/**
	 * Must not be null, because every callback calls it without a check.
	 */
	private WebViewCallbacks listener;

	public DelegatingWebViewClient(final WebViewCallbacks listener) {
		this.listener = listener;
	}

	public void onPageFinished(final WebView view, final String url) {
		listener.onPageFinished(view, url);
		super.onPageFinished(view, url);
	}

	public void onPageStarted(final WebView view, final String url,
			final Bitmap favicon) {
		listener.onPageStarted(view, url, favicon);
		super.onPageStarted(view, url, favicon);
	}

	public void onReceivedError(final WebView view, final int errorCode,
			final String description, final String failingUrl) {
		listener.onReceivedError(view, errorCode, description, failingUrl);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	public boolean shouldOverrideUrlLoading(final WebView view,
			final String url) {
		return listener.shouldOverrideUrlLoading(view, url);
	}
}
