package com.melbetia.access.android.ui;

import android.webkit.WebChromeClient;

/**
 * Chrome client of the VPN help page. The default handling lets the page show its JavaScript
 * dialogs, which a WebView without a chrome client drops.
 */
class VpnHelpChromeClient extends WebChromeClient {
	final ScrVPNHelpWebView activity;

	VpnHelpChromeClient(ScrVPNHelpWebView activity) {
		this.activity = activity;
	}
}
