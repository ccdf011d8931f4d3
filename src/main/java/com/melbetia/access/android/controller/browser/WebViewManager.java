/*
 * Configures the app's WebView and supplies the clients that react to its page events.
 * configureWebView refreshes UrlFilter's lists, installs a BrowserViewClient and a
 * ProgressChromeClient, and sets storage, JavaScript and layout options. The static pageFinished
 * flag is false from page start to page finish and decides whether a followed link loads in place
 * or goes to the controller's openInNewTab. Progress updates go to the BrowserController singleton
 * rather than the attached controller.
 */
package com.melbetia.access.android.controller.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.BrowserActivity;
import com.melbetia.access.android.ui.DialogManager;
import com.melbetia.access.android.ui.MyWebView;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;

public class WebViewManager {
	private static WebViewManager instance = null;

	private BrowserActivity activity;
	private WebView webView = null;
	private boolean cacheEnabled = true;
	private boolean savePassword = false;
	/**
	 * Shared by every BrowserViewClient, since it is static.
	 */
	static boolean pageFinished = true;
	static boolean loadBlocked = false;
	private BrowserController controller = null;
	private String currentUrl;
	private String lastUrl = "";

	private final int apiLevel;

	public WebViewManager() {
		this.apiLevel = Build.VERSION_CODES.KITKAT;
	}

	public static WebViewManager getInstance() {
		synchronized (WebViewManager.class) {
			if (instance == null) {
				instance = new WebViewManager();
			}
		}

		return instance;
	}

	private void clearLegacyState() {
	}

	/**
	 * Stores the view and reloads UrlFilter's lists each time a WebView is set up.
	 */
	public MyWebView configureWebView(MyWebView wv) {
		this.webView = wv;
		UrlFilter.getInstance().refreshLists();

		wv.setWebChromeClient(new ProgressChromeClient());
		wv.setWebViewClient(new BrowserViewClient());

		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);

		// Save-password and render-priority settings are applied only below KitKat.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			wv.getSettings().setSavePassword(savePassword);
			wv.getSettings().setRenderPriority(
					WebSettings.RenderPriority.HIGH);
		}

		wv.getSettings().setDatabaseEnabled(true);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			String databasePath = Main.context.getApplicationContext()
					.getDir("database", Context.MODE_PRIVATE).getPath();
			wv.getSettings().setDatabasePath(databasePath);
		}

		wv.getSettings().setAppCacheEnabled(cacheEnabled);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			clearLegacyState();
		}

		return wv;
	}

	/**
	 * Has to run before pages load, because onReceivedError and the link path of
	 * shouldOverrideUrlLoading call the controller directly.
	 */
	public void attach(BrowserActivity activity, BrowserController controller) {
		this.activity = activity;
		this.controller = controller;
	}

	public class BrowserViewClient extends WebViewClient {
		public void onPageFinished(final WebView view, String url) {
			AppLogger.logInfo("tab", "onPageFinished: url: " + url);
			pageFinished = true;
		}

		public void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			pageFinished = false;
		}

		/**
		 * Shows dialog type -6 only when the error follows a home click, then clears homeClicked
		 * either way, so later errors show nothing until the next home click.
		 */
		public void onReceivedError(final WebView view, final int errorCode,
				final String description, final String failingUrl) {
			if (controller.homeClicked) {
				controller.showDialogForType(-6);
			}

			controller.homeClicked = false;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Every SSL error is refused: a dialog with text from UiUtils is shown, errorCode 1001
			// is left on the activity, the handler is cancelled and loading stops. With no
			// attached activity, nothing happens here.
			if (activity != null) {
				activity.errorCode = 1001;
				String title = activity.getString(R.string.dlg_risk_deny_title, "Secure Browser");
				final String message = UiUtils.getSslErrorMessage(error);
				DialogManager.getInstance().showMessageDialog(activity,
						message, title, activity);
				handler.cancel();
				view.stopLoading();
			}
		}

		/**
		 * While a page is still loading the URL is loaded in place; otherwise
		 * it is handed to the controller.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			// True is returned in both branches, so WebView never loads the URL itself: before
			// onPageFinished it is loaded here in the same view, and afterwards it goes to a new
			// tab.
			if (!pageFinished) {
				view.loadUrl(url);
			} else {
				// forward it to associated controller for opening
				AppLogger.logInfo("tab", "shouldOverrideUrlLoading: url: "
						+ url);
				controller.openInNewTab(url, "Loading...");
			}
			return true;
		}
	}

	/**
	 * Chrome client that hides console messages, confirms JavaScript alerts and drives the
	 * progress indicator.
	 */
	public class ProgressChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// True marks the message as handled, so WebView does not log it itself.
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Returning true suppresses WebView's default alert dialog; the alert is confirmed so
			// the page's script goes on.
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Shows the progress only while it is gone, so it is set once per load rather than on every
			// progress step. Progress 100 hides it.
			if (progress < 100
					&& BrowserController.getInstance().getProgressVisibility() == View.GONE) {
				BrowserController.getInstance().setProgressVisibility(View.VISIBLE);
			}

			if (progress == 100) {
				BrowserController.getInstance().setProgressVisibility(View.GONE);
			}
		}

	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}
}
