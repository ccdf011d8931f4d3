/*
 * Receives page start, finish, error and URL-override events forwarded by DelegatingWebViewClient;
 * the override's boolean is returned to WebView unchanged.
 */
package com.melbetia.access.android.controller.browser;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebViewCallbacks {
	public void onPageFinished(WebView view, String url);

	public void onPageStarted(WebView view, String url, Bitmap favicon);

	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl);

	public boolean shouldOverrideUrlLoading(WebView view, String url);
}
