package com.melbetia.access.android.ui;

class BrowserTabRunnable implements Runnable {
	final BrowserActivity.TabMonitor.TabAction target;
	
	BrowserTabRunnable(BrowserActivity.TabMonitor.TabAction a) {
		this.target = a;
	}
	
	@Override
	public void run() {
		// Lets a TabAction be posted anywhere a Runnable is accepted.
		this.target.execute();
	}
}
