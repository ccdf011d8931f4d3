/*
 * Runnable that shows a long toast saying the named file has started downloading; handle posts it
 * for tag 56.
 */
package com.melbetia.access.android.controller.browser;

import android.widget.Toast;

import com.melbetia.access.android.Main;

class DownloadStartedToast implements Runnable
{
	
	DownloadStartedToast(BrowserController controller, String fileName)
	{
		this.controller = controller;
		this.fileName = fileName;
	}
	
	public void run()
	{
		Toast.makeText(Main.context, "Downloading " + this.fileName + " started",
				Toast.LENGTH_LONG).show();
	}
	
	private final String fileName;
	final BrowserController controller;
}
