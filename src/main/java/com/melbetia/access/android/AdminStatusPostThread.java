/*
 * Background thread that posts a registration id and the device-admin state as a form body to
 * set_admin_status.php through GcmRegistrationManager.postToUrl.
 */
package com.melbetia.access.android;

import java.util.HashMap;
import java.util.Map;

class AdminStatusPostThread extends Thread
{
	private final String regId;
	private final boolean deviceAdmin;

	final GcmRegistrationManager manager;

	AdminStatusPostThread(final GcmRegistrationManager manager, final String regId, final boolean deviceAdmin)
	{
		super();
		this.manager = manager;
		this.regId = regId;
		this.deviceAdmin = deviceAdmin;
	}

	@Override
	public void run()
	{
		// The host comes from the marble.php.host system property, with a fixed default when the
		// property is unset.
		final String url = "http://" + System.getProperty("marble.php.host", "203.0.113.10") + "/gcm_php_server/set_admin_status.php";
		Map<String, String> values = new HashMap<String, String>();
		values.put("regId", regId);
		if(this.deviceAdmin == true)
			values.put("status", "0");		// 0 = active. 1 = inactive.
		else
			values.put("status", "1");
		manager.postToUrl(url, values);
	}
}
