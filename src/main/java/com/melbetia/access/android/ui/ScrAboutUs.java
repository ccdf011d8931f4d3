/*
 * Shows the bundled about page in a WebView with an OK button handled by HelpController, whose
 * version name and code fill the header fields. The default font size is picked from screen size
 * and density. A cancelable "Loading..." dialog is shown and passed to AboutUsWebViewClient, and
 * onDestroy dismisses it if still up and unregisters the controller.
 */
package com.melbetia.access.android.ui;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.HelpController;
import com.melbetia.access.android.utils.AppLogger;

public class ScrAboutUs extends MarbleBaseActivity {
	private ArialButton okButton = null;
	String headerTitle;
	private String headerSubtitle;
	WebView webView;

	/**
	 * Sets up the OK button and loads the about page into the web view,
	 * choosing the font size from the screen size and density.
	 */
	private void setupAboutPage() {

		okButton = (ArialButton) findViewById(R.id.btn_Ok);
		okButton.setOnClickListener(aboutController);
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		Configuration config = getResources().getConfiguration();

		// Outside portrait the width is the long side of the screen.
		if (!(config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			// Outside portrait, height takes the width, so the size checks below test the width.
			// E.g. landscape 1280x800 gives 1280 and font 18.
			height = width;

		}

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float density = displayMetrics.density;

		// 1024 and above and 1280 and above both give 18.
		if (height >= 1024) // Tablet size
		{
			webSettings.setDefaultFontSize(18);
		}
		if (height >= 1280) {
			webSettings.setDefaultFontSize(18);
		}

		// Runs last, so exact density 2.0 wins over the size checks: a 1080x1920 portrait screen
		// at density 2 ends at 15, not 18.
		if (density == 2) {
			webSettings.setDefaultFontSize(15);
		}

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadUrl("file:///android_asset/about_us.html");
		// The dialog is shown before loading starts and is passed to the WebView client.
		dialog = new ProgressDialog(ScrAboutUs.this);
		dialog.setMessage("Loading...");
		dialog.setCancelable(true);
		dialog.show();

		webView.setWebViewClient(new AboutUsWebViewClient(ScrAboutUs.this,
				dialog));
	}

	private HelpController aboutController = null;
	private ProgressDialog dialog;

	public ScrAboutUs() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView; here both run before
		// super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about__us);
		super.onCreate(savedInstanceState);
		aboutController = new HelpController(this);
		headerTitle = aboutController.getVersionName();
		headerSubtitle = aboutController.getVersionCode();
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		setupAboutPage();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing a dialog that is still showing keeps its window from outliving the activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (aboutController != null) {
			aboutController.unregister();
			aboutController = null;
		}
	}
	@Override
	public void onUserInteraction(){
		super.onUserInteraction();
		// Each touch pushes the auto-lock timer forward.
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to " + this.toString());
	}

}
