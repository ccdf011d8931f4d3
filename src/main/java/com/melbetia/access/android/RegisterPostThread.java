/*
 * Background thread that posts a registration id and an error or status text as a form body to
 * register.php via GcmRegistrationManager.postToUrl; the success path sends the text Success.
 */
package com.melbetia.access.android;

import java.util.HashMap;
import java.util.Map;

class RegisterPostThread extends Thread
{
	private final String regId, error;

	final GcmRegistrationManager manager;

	RegisterPostThread(final GcmRegistrationManager manager, String regId, String error)
	{
		super();
		this.manager = manager;
		this.regId = regId;
		this.error = error;
	}

	@Override
	public void run()
	{
		// The host comes from the marble.php.host system property, with a fixed fallback.
		final String url = "http://" + System.getProperty("marble.php.host", "203.0.113.10") + "/gcm_php_server/register.php";
		Map<String, String> values = new HashMap<String, String>();
		values.put("regId", regId);
		values.put("error", error);
		manager.postToUrl(url, values);
	}
}
