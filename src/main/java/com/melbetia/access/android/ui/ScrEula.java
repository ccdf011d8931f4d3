package com.melbetia.access.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.EulaClickListener;

/**
 * Licence agreement screen. From the splash, Accept stores the acceptance and opens activation;
 * opened from settings with extra accept=1, the page is only shown.
 */
public class ScrEula extends MarbleBaseActivity {
	View progressLayout = null;
	private WebView webView = null;
	private ArialButton acceptButton = null;
	private Handler handler = new EulaHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);
		handler.sendEmptyMessage(100);
	}

	public void showEula() {
		progressLayout = findViewById(R.id.eulaProgressLayout);
		webView = (WebView) findViewById(R.id.eulaWebView);
		webView.setWebViewClient(new EulaWebViewClient(this));
		webView.loadUrl("file:///android_asset/eula.html");
		acceptButton = (ArialButton) findViewById(R.id.accept);
		if (getIntent().getIntExtra("accept", 0) == 1) {
			acceptButton.setVisibility(View.GONE);
		} else {
			acceptButton.setOnClickListener(new EulaClickListener(this));
		}
	}

	public void goToActivation() {
		startActivity(new Intent(this, ScrActivation.class));
	}
}
