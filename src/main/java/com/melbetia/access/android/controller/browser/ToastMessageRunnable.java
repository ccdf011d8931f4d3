/*
 * Runnable that shows any message as a long toast through Main's context; handle posts it for tag
 * 58.
 */
package com.melbetia.access.android.controller.browser;

import android.widget.Toast;

import com.melbetia.access.android.Main;

class ToastMessageRunnable implements Runnable
{
	
	ToastMessageRunnable(BrowserController controller, String msg)
	{
		this.controller = controller;
		this.message = msg;
	}
	
	@Override
	public void run()
	{
		Toast.makeText(Main.context, this.message, Toast.LENGTH_LONG).show();
	}
	
	private final String message;
	final BrowserController controller;
}
