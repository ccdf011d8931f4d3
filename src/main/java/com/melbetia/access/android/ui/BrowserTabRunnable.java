package com.melbetia.access.android.ui;

class BrowserTabRunnable implements Runnable {
	final BrowserActivity.BrowserWebViewClient.ScriptBlockTask target;
	
	BrowserTabRunnable(BrowserActivity.BrowserWebViewClient.ScriptBlockTask a) {
		this.target = a;
	}
	
	@Override
	public void run() {
		// Lets a ScriptBlockTask be posted anywhere a Runnable is accepted.
		this.target.injectBlockScript();
	}
}
