/*
 * Hosts a WebView that shows a message-center portal. It picks one of two host URL sets by SDK
 * level and opens the page with the stored login code and a Base64-encoded time zone appended.
 * Every navigation passes through MyWebViewClient.shouldOverrideUrlLoading. Mailto, tel, geo and
 * non-portal links become system intents, while portal links stay in the WebView, and login-code
 * links are rewritten by appendParams. Progress, back and reset requests are posted as numbered
 * messages to the handler built in the constructor, and sessionController handles session checks,
 * dialogs and refresh clicks.
 */
package com.melbetia.access.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.MessengerController;
import com.melbetia.access.android.controller.browser.DelegatingWebViewClient;
import com.melbetia.access.android.controller.browser.FileUploadHandler;
import com.melbetia.access.android.controller.browser.WebViewCallbacks;
import com.melbetia.access.android.controller.browser.WebViewClientCustom;
import com.melbetia.access.android.controller.browser.WebViewClientCustomExt;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.TimeZone;

public class MarbleMessengerActivity extends MarbleBaseActivity {
	/**
	 * appendParams matches this as a plain substring, so a URL with "tz" anywhere (path, host or
	 * another parameter) gets no time zone added.
	 */
	private final String tzParam = "tz";
	private final String tzSuffix = "&tz=";
	private final String loginCodeParam = "&login_code=";
	/**
	 * Added only to currentUrl together with the session id, never to the URL that is actually
	 * loaded.
	 */
	private final String otlcParam = "&otlc=";

	/**
	 * onActivityResult forwards results to fileChooserHandler only when they carry this request
	 * code.
	 */
	private final int fileChooserRequest = 3;

	/**
	 * This class extends from WebChromeClient class. The purpose of this module
	 * is to handle the select file option.
	 * 
	 */
	class MyWebChromeClient extends WebChromeClient {

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			fileChooserHandler = new FileUploadHandler(
					MarbleMessengerActivity.this);
			fileChooserHandler.openCaptureChooser(uploadMsg, acceptType, true);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			fileChooserHandler = new FileUploadHandler(
					MarbleMessengerActivity.this);
			fileChooserHandler.openCaptureChooser(uploadMsg, acceptType, true);
		}

		/**
		 * Routes the chooser to the same handler as openFileChooser. Capture is always requested.
		 */
		@Override
		public boolean onShowFileChooser(WebView webView,
				final ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
			String acceptType = acceptTypes != null ? TextUtils.join(";",
					acceptTypes) : "";
			fileChooserHandler = new FileUploadHandler(
					MarbleMessengerActivity.this);
			fileChooserHandler.openCaptureChooser(new ValueCallback<Uri>() {
				@Override
				public void onReceiveValue(Uri value) {
					// Adapts the single-Uri callback to the array form: a chosen Uri becomes a
					// one-element array, and null (nothing chosen) is passed on as null.
					filePathCallback.onReceiveValue(value != null ? new Uri[] { value }
							: null);
				}
			}, acceptType, true);
			// Returning true tells the WebView this code will call filePathCallback.
			return true;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Console output of the page is swallowed.
			return true;
		}

	}

	class MyWebViewClient implements WebViewCallbacks {

		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgress();
			// Once the login-code page has loaded, earlier history is cleared, so Back cannot
			// return to pages from before it. The check here is a prefix match, while
			// shouldOverrideUrlLoading uses contains.
			if (url.startsWith(loginCodeBaseUrl)) {
				messengerWebView.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			AppLogger.logError("ErrorRecivedMessenger:",
					"Onreived error url fialed-----" + failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The raw URL is recorded first. handleIntentUrl then either launches an intent or
			// returns false for portal URLs, which are loaded here.
			currentUrl = url;
			if (!handleIntentUrl(currentUrl)) {
				if (url != null && url.contains(loginCodeBaseUrl)) {
					// Only the login-code URL gets the time zone (and login code for tzBaseUrl).
					// When useMyHost is set, currentUrl also gets "&otlc=" plus the session id,
					// but the WebView loads messengerUrl without it.
					String messengerUrl = appendParams(url);
					currentUrl = messengerUrl;
					if (useMyHost && sessionController != null)
						currentUrl += otlcParam
								+ sessionController.getSessionId();
					view.loadUrl(messengerUrl);
				} else {
					if (useMyHost) {
						// On the invalid-session page currentUrl keeps its previous value and
						// sessionInvalid is set, so refresh() re-verifies the session instead of
						// reloading. The page itself is still loaded.
						if (url != null && url.startsWith(invalidSessionUrl)) {
							sessionInvalid = true;
						} else {
							currentUrl = url;
						}
					}
					view.loadUrl(url);
				}
			}
			// Always true: each navigation is taken over here, either by an intent or by an
			// explicit loadUrl.
			return true;
		}

	}

	/**
	 * Created in the constructor, so sendMessage works before onCreate runs.
	 */
	public Handler handler;
	public WebView messengerWebView;

	public String loginCodeBaseUrl;
	public String tzBaseUrl;
	public String invalidSessionUrl = "https://my.vendor.example/portal/invalidsession";

	private boolean backDisabled;
	String currentUrl;
	MessengerController sessionController = null;
	private Button refreshButton;

	ProgressBar progressBar = null;
	private String logTag = "MarbleMessengerActivity";
	private MyWebViewClient webViewCallback = new MyWebViewClient();
	private boolean useMyHost;
	private FileUploadHandler fileChooserHandler;
	public boolean sessionInvalid;

	private HomeScreen homeScreen;
	/**
	 * These fixed prefixes, plus loginCodeBaseUrl, decide in isAppUrl which links stay inside the
	 * WebView.
	 */
	private String userMessageCenterUrl = "https://my.vendor.example/portal/usermessagecenter";
	private String viewMessageUrl = "https://my.vendor.example/portal/viewmessage";
	private String sendMessageUrl = "https://my.vendor.example/portal/sendmessage";
	private String servicesViewMessageUrl = "https://services.vendor.example/portal/viewmessage";
	private String servicesSendMessageUrl = "https://services.vendor.example/portal/sendmessage";
	private String servicesMessageCenterUrl = "https://services.vendor.example/portal/usermessagecenter";

	/**
	 * The handler is created at construction time, so messages can be posted during onCreate.
	 */
	public MarbleMessengerActivity() {
		handler = new MessengerHandler(this);
	}

	/**
	 * Adds the time zone, and for tzBaseUrl also the login code, to url. tz is the default zone ID
	 * passed through Base64Encoder.encode. For tzBaseUrl, which ends in "tz=", the result is tzBaseUrl +
	 * tz + "&login_code=" + code. Any other url gets "&tz=" + tz unless it already contains "tz"
	 * anywhere. A null url comes back null.
	 */
	private String appendParams(String url) {
		if (url != null) {
			String tz = Base64Encoder.encode(TimeZone.getDefault().getID().getBytes());
			// Only an exact (case-insensitive) match with tzBaseUrl takes the first branch.
			// loadMessenger's URL, loginCodeBaseUrl + code, takes the second:
			// "…usermessagecenter?login_code=" + code becomes "…?login_code=" + code + "&tz=" +
			// encoded zone, unless the code contains "tz".
			if (url.equalsIgnoreCase(tzBaseUrl)) {
				String loginCode = PolicyStore.getLoginCode();
				url += tz + loginCodeParam + loginCode;
			} else if (!url.contains(tzParam)) {
				url += tzSuffix + tz;
			}
		}
		return url;
	}

	/**
	 * Returns true when an intent was started, and false only for URLs that isAppUrl accepts.
	 * Expects a non-null url.
	 */
	private boolean handleIntentUrl(String url) {
		boolean handled = true;
		if (url.startsWith("mailto:")) {
			// Only the To address is copied into EXTRA_EMAIL; it is sent as a plain-text
			// ACTION_SEND.
			String mail = MailTo.parse(url).getTo();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { mail });

			startActivity(intent);

		} else if (url.startsWith("tel:")) {
			// ACTION_DIAL opens the dialer with the number filled in without placing the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse(url));
			startActivity(callIntent);
		} else if (url.startsWith("geo:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} else if (!isAppUrl(url)) {
			// This is external url, hand over to the system to handle.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Any URL that is not a portal URL leaves the app and goes to whatever the system
			// picks for ACTION_VIEW.
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} else {
			handled = false;
		}
		return handled;
	}

	private boolean isAppUrl(String url) {
		// Most entries are prefix matches, but the services message center is matched anywhere in
		// the URL. loginCodeBaseUrl is set only in setupWebView, which must run first.
		if (url.startsWith(sendMessageUrl)
				|| url.startsWith(userMessageCenterUrl)
				|| url.startsWith(viewMessageUrl)
				|| url.startsWith(servicesViewMessageUrl)
				|| url.startsWith(servicesSendMessageUrl)
				|| url.startsWith(loginCodeBaseUrl)
				|| url.contains(servicesMessageCenterUrl))
			return true;
		return false;
	}

	/**
	 * Runs from onCreate and again from onNewIntent. On KITKAT and later the "my" host set is
	 * used, otherwise the "services" set. The WebView client is attached in setupClientCertificate
	 * before loadMessenger, and refreshButton and sessionController must already exist.
	 */
	private void setupWebView() {
		Main.setCurrentActivity(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			useMyHost = true;
		if (useMyHost) {
			loginCodeBaseUrl = "https://my.vendor.example/portal/usermessagecenter?login_code=";
			tzBaseUrl = "https://my.vendor.example/portal/usermessagecenter?tz=";
		} else {
			loginCodeBaseUrl = "https://services.vendor.example/portal/usermessagecenter?login_code=";
			tzBaseUrl = "https://services.vendor.example/portal/usermessagecenter?tz=";
		}
		messengerWebView = (WebView) findViewById(R.id.messenger_webview);
		// Clears history from any earlier load, which matters when onNewIntent reruns this setup.
		messengerWebView.clearHistory();

		messengerWebView.getSettings().setJavaScriptEnabled(true);
		messengerWebView.setWebChromeClient(new MyWebChromeClient());
		setupClientCertificate();
		// sessionController doubles as the refresh button's click listener.
		refreshButton.setOnClickListener(sessionController);

		loadMessenger();
	}

	private void setupClientCertificate() {
		try {
			// Up to JELLY_BEAN_MR2 the client certificate is read from the stored PKCS#12 and
			// handed to a custom client: WebViewClientCustom up to JELLY_BEAN,
			// WebViewClientCustomExt for the two later levels. Newer SDKs get
			// DelegatingWebViewClient without a certificate here.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				KeyStore ks = KeyStore.getInstance("pkcs12");
				String password = PolicyStore.getPkcsPassword();
				byte[] pkcs12Array = PolicyStore.getAuthP12();
				ByteArrayInputStream stream = new ByteArrayInputStream(
						pkcs12Array);
				ks.load(stream, password.toCharArray());
				// Only the first alias is used. An empty store throws NoSuchElementException,
				// which falls into the catch below.
				String alias = ks.aliases().nextElement();
				Certificate[] certificates = ks.getCertificateChain(alias);
				X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
				for (int i = 0; i < certificates.length; i++) {
					x509Certificates[i] = (X509Certificate) certificates[i];
				}
				PrivateKey privateKey = (PrivateKey) ks.getKey(alias,
						password.toCharArray());

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
					WebViewClientCustom webViewClient = new WebViewClientCustom(
							webViewCallback);
					webViewClient.setClientCertificate(privateKey,
							x509Certificates);
					messengerWebView.setWebViewClient(webViewClient);
				} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					WebViewClientCustomExt webViewClient = new WebViewClientCustomExt(
							webViewCallback);
					webViewClient.setClientCertificate(privateKey,
							x509Certificates);
					messengerWebView.setWebViewClient(webViewClient);
				}
			} else {
				DelegatingWebViewClient delegatingClient = new DelegatingWebViewClient(
						webViewCallback);
				messengerWebView.setWebViewClient(delegatingClient);
			}
		} catch (Exception e) {
			// Any failure is printed and swallowed, so setup continues and the WebView may be left
			// without the custom client.
			e.printStackTrace();
		}

	}

	public void resetSession() {
		if (sessionInvalid)
			sessionInvalid = false;
		sendMessage(4);
	}

	public void sendMessage(int type) {
		// Obtains a pooled Message, overwrites what with the type code and posts it. The work runs
		// later on the handler's thread, not inline in the caller.
		Message message = Message.obtain(handler, 0);
		message.what = type;
		message.sendToTarget();
	}

	public void reloadMessages() {
		// Reloads only while the WebView is still on a login-code message-center page. Otherwise
		// it does nothing.
		if (messengerWebView.getUrl() != null
				&& messengerWebView.getUrl().contains(loginCodeBaseUrl)) {
			messengerWebView.reload();
		}
	}

	public void refresh() {
		// After the invalid-session page was seen, the session is verified again instead of
		// reloading the page.
		if (sessionInvalid)
			sessionController.verifySession();
		else
			messengerWebView.reload();
	}

	public void openSecurityList() {
		Intent intent = new Intent(this, SecurityListActivity.class);
		startActivity(intent);
		// finish() removes this screen from the back stack after the security list opens.
		finish();
	}

	public void closeSession() {
		sessionController.unregisterObservers();
		finish();
	}

	public void showProgress() {
		sendMessage(1);
	}

	public void hideProgress() {
		sendMessage(2);
	}

	public void notifyBack() {
		sendMessage(3);
	}

	public void loadMessenger() {
		String loginCode = PolicyStore.getLoginCode();
		String url = loginCodeBaseUrl + loginCode;

		url = appendParams(url);
		// On the "my" host the URL is not loaded here. It is stored in currentUrl and session
		// verification is started instead.
		if (useMyHost) {
			currentUrl = url;
			sessionController.verifySession();
		} else
			messengerWebView.loadUrl(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		// Results for other request codes are ignored.
		case fileChooserRequest:
			if (fileChooserHandler != null)
				fileChooserHandler.onActivityResult(resultCode, intent);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// sessionController and refreshButton have to be set before setupWebView, which uses both.
		sessionController = new MessengerController(this);
		setContentView(R.layout.messenger_webview);
		int view_title_id = R.string.messenger;
		UiUtils.setTextResourceOnView(findViewById(R.id.header_bar_right), view_title_id, R.id.tv_right_pane_title);
		homeScreen = new HomeScreen(this, 3);
		refreshButton = (Button) findViewById(R.id.refreshButton);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Hidden until a page start posts the show-progress message.
		progressBar.setVisibility(View.GONE);

		setupWebView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		homeScreen.resetUi();
		if (sessionController != null) {
			sessionController.unregisterObservers();
			// Cleared to null, and onPause and onResume check for null before using it.
			sessionController = null;
		}
	}

	/**
	 * Back walks the WebView history. When the history is empty or backDisabled is set, the exit
	 * dialog is shown instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backDisabled || !messengerWebView.canGoBack()) {
				sessionController.showExitDialog();
				return true;
			} else {
				messengerWebView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reruns the whole setup: host choice, clients and a fresh messenger load.
		setupWebView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		homeScreen.resetState();
		if (sessionController != null) {
			sessionController.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		homeScreen.onHidden();
		/*
		 * Check whether the user is enabled or disabled for messaging option.
		 * If user is not enabled, the disabled dialog is shown.
		 */
		if (Main.unusedFlagM) {
			// When the flag is set, a user with messaging enabled is logged out if risk-score auto
			// remediation is on. A user with messaging disabled sees the disabled dialog.
			if (PolicyStore.isMarbleMessengerEnabled()) {
				if (PolicyStore.isRiskScoreBasedAutoRemediationEnabled())
					sessionController.logout();
			} else
				sessionController.showDisabledDialog();
		}
		// Refresh the home screen messenger count.
		if (homeScreen != null) {
			BadgeController badgeController = BadgeController.getInstance();
			badgeController.setHome(homeScreen);
			badgeController.refreshBadges();
			// Opening the messenger counts as reading: the badge and the stored unread count are
			// both reset to 0 on every resume.
			homeScreen.showMessengerBadge(0);
			PolicyStore.setMessengerUnreadMessageCount(0);
		}
		if (sessionController != null)
			sessionController.resume();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch pushes the auto-lock timer forward.
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to " + this.toString());
	}

}
