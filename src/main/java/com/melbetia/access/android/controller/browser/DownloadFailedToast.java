/*
 * Runnable that shows a long "download failed" toast for the file name, then deletes the file at
 * the given path. handle posts it for tag 0, and the delete result is ignored.
 */
package com.melbetia.access.android.controller.browser;

import android.widget.Toast;

import com.melbetia.access.android.Main;

import java.io.File;

class DownloadFailedToast implements Runnable
{
	
	DownloadFailedToast(BrowserController controller, String fileName,
			String filePath)
	{
		this.controller = controller;
		this.fileName = fileName;
		this.filePath = filePath;
	}
	
	@Override
	public void run()
	{
		Toast.makeText(Main.context, "download failed " + fileName,
				Toast.LENGTH_LONG).show();
		new File(filePath).delete();
	}
	
	private final String fileName;
	private final String filePath;
	final BrowserController controller;
}
