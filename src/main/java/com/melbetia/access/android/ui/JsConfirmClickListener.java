package com.melbetia.access.android.ui;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Call back for the Javascript alert.
 */
class JsConfirmClickListener implements DialogInterface.OnClickListener {
	final BrowserActivity.MyWebChromeClient chromeClient;
	
	/**
	 * Constructor.
	 * @param chromeClient
	 * @param result
	 */
	JsConfirmClickListener(BrowserActivity.MyWebChromeClient chromeClient, JsResult result) {
		this.chromeClient = chromeClient;
		this.jsResult = result;
	}

	private final JsResult jsResult;
	
	/* 
	 * Confirms the JavaScript dialog result. 
	 */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// which is ignored, so every button this is attached to confirms the script's dialog.
    	jsResult.confirm();
    }


}
