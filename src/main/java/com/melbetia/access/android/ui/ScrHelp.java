package com.melbetia.access.android.ui;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.HelpController;
import com.melbetia.access.android.utils.AppLogger;

/**
 * Help screen: the bundled help.html in a WebView, with an OK button that closes it (handled by
 * HelpController). Shaped like ScrAboutUs.
 */
public class ScrHelp extends MarbleBaseActivity {
	private HelpController helpController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView; requesting a window feature after content is added throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_page);
		super.onCreate(savedInstanceState);
		helpController = new HelpController(this);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		findViewById(R.id.btn_Ok).setOnClickListener(helpController);
		((WebView) findViewById(R.id.webView)).loadUrl("file:///android_asset/help.html");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (helpController != null) {
			helpController.unregister();
			helpController = null;
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to " + this.toString());
	}
}
