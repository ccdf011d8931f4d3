/*
 * Runnable that shows a long toast saying a download finished. It names the file and the external
 * storage path joined with BrowserController.downloadDirectory; handle posts it for tag 57.
 */
package com.melbetia.access.android.controller.browser;

import android.os.Environment;
import android.widget.Toast;

import com.melbetia.access.android.Main;

import java.io.File;

class DownloadCompletedToast implements Runnable
{
	
	DownloadCompletedToast(BrowserController controller, String completedFilePath)
	{
		this.controller = controller;
		this.fileName = completedFilePath;
	}
	
	public void run()
	{
		Toast.makeText(
				Main.context,
				"Downloading " + this.fileName
						+ " completed and saved to "
						+ Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + BrowserController.downloadDirectory,
				Toast.LENGTH_LONG).show();
	}
	
	private final String fileName;
	final BrowserController controller;
}
