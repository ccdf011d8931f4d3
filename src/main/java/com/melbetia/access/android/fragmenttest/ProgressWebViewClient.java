/*
 * Mirrors WebView page loading on the fragment's progress bar: the bar is shown when a page starts
 * and hidden when it finishes, each time after the default WebViewClient handling has run.
 */
package com.melbetia.access.android.fragmenttest;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ProgressWebViewClient extends WebViewClient 
{
	final ApplicationInfoWebviewDetailFragment fragment;
	ProgressWebViewClient(ApplicationInfoWebviewDetailFragment fragment) {
		this.fragment = fragment;
	}
	public void onPageFinished(WebView view, String url) 
	{

		super.onPageFinished(view, url);
		fragment.progressBar.setVisibility( View.GONE );
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{

		super.onPageStarted(view, url, favicon);
		fragment.progressBar.setVisibility( View.VISIBLE );

	}
}
