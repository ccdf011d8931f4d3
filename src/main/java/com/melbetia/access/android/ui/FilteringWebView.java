package com.melbetia.access.android.ui;

import android.content.Context;

import com.melbetia.access.android.controller.browser.UrlFilter;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Derive from MyWebView class, take care of blacklisted/non-whitelisted access.
 *
 */
class FilteringWebView extends MyWebView {
	final BrowserActivity browserActivity;
	FilteringWebView(BrowserActivity activity, Context context) {
		super(context);
		this.browserActivity = activity;
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebView#loadData(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void loadData(String data, String mimeType, String encoding) {
		super.loadData(data, mimeType, encoding);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebView#loadDataWithBaseURL(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebView#loadUrl(java.lang.String)
	 */
	@Override
	public void loadUrl(String url) {
		// javascript: URLs skip filtering and tab tracking.
		boolean blacklist = false;
		boolean whitelist = true;
		if(url.startsWith("javascript:"))
		{
			super.loadUrl(url);
		}
		else if (!browserActivity.handleSpecialScheme(url)) {
			// The tag must hold the tab index as a number string, or parsing throws before any
			// filtering.
			int tabIndex = Integer.parseInt(this.getTag().toString());
			//Blacklist & Whitelist logic
			//Blacklisted or non-whitelisted pages are not loaded in the WebView.
			blacklist = UrlFilter.getInstance().isBlacklisted(url);
			// Blacklist is checked first. The whitelist is consulted only for non-blacklisted
			// URLs, and both refusals are handled the same way.
			if(!blacklist)
			{
				whitelist = UrlFilter.getInstance().isWhitelisted(url);
				if(whitelist)
				{
					// about:blank passes the filters but is never loaded.
					if (!url.contains("about:blank")) {
						super.loadUrl(url);
					}
				}
				else
				{
					AppLogger.logInfo("Webview", "Blacklisted/Non-whitelist url = " + url + " Stopping page load...");
					browserActivity.setTabTitle(this, "Blocked");
					browserActivity.urlEditText.setText("");
					browserActivity.browserController.reportBlockedUrl(url, "browsing");
					browserActivity.browserController.showDialogForType(1);
				}
			}
			else
			{
				AppLogger.logInfo("Webview", "Blacklisted/Non-whitelist url = " + url + " Stopping page load...");
				browserActivity.setTabTitle(this, "Blocked");
				browserActivity.urlEditText.setText("");
				browserActivity.browserController.reportBlockedUrl(url, "browsing");
				browserActivity.browserController.showDialogForType(1);
			}
			// Only loaded URLs of the current tab are shown; a blocked URL stays out of the
			// cleared address field. about:blank, mailto:, tel: and geo: are left out.
			if (!blacklist && whitelist
					&& this == this.browserActivity.webViews.get(this.browserActivity.tabHost.getCurrentTab())
					&& !url.contains("about:blank")
						&& !url.startsWith("mailto:")
							&& !url.startsWith("tel:")
								&& !url.startsWith("geo:")) {
				
				this.browserActivity.setTabUrl(tabIndex, url);
				this.browserActivity.updateUrlBar(url);
				AppLogger.logInfo("URL", "Setting url " + url + " for tab index " + tabIndex);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebView#postUrl(java.lang.String, byte[])
	 */
	@Override
	public void postUrl(String url, byte[] postData) {
		// Only loadUrl goes through UrlFilter. This and the loadData methods pass straight
		// through.
		super.postUrl(url, postData);
	}
}
