/*
 * Registers the app with Google Cloud Messaging and reports registration results and device-admin
 * status to a server. Reports go either as ServerCommunicator operations or as plain form posts,
 * chosen by Main.useServerCommunicator. register installs a receiver for the registered and error
 * broadcasts, then either reports an existing registration id or asks GCMRegistrar for a new one.
 * The receiver then reports success, followed by admin status, or the error. Each report runs on
 * its own short-lived thread that calls back into postToUrl or ServerCommunicator. As a handler on
 * chain 3, it answers event 63 by logging a completed send.
 */
package com.melbetia.access.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gcm.GCMRegistrar;
import com.melbetia.access.android.network.Operation;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegistrationManager implements com.melbetia.access.android.notification.EventHandler
{
	/**
	 * Set to chain 3 by attachDelayed or attachToChain.
	 */
	private com.melbetia.access.android.notification.HandlerChain     handlerChain;
	private RegistrationReceiver    receiver;
	private IntentFilter            receiverFilter;
	private String                  logTag = "mdm";

	private static GcmRegistrationManager instance = null;

	private final int maxAttempts = 5;
	/**
	 * Used for both the connect and the read timeout in postToUrl, 30 seconds each.
	 */
	private final int timeoutMs = 30000;

	private GcmRegistrationManager()
	{
	}

	/**
	 * The first call also attaches the instance to chain 3 at level 1000.
	 */
	public static GcmRegistrationManager getInstance()
	{
		// The class lock lets only one thread create the instance and attach it to the chain, even
		// when several callers race here.
		synchronized(GcmRegistrationManager.class)
		{
			if(instance==null)
			{
				instance=new GcmRegistrationManager();
				instance.attachDelayed();
			}
		}

		return instance;
	}

	/**
	 * Starts the form post to register.php and marks the app as registered on the server at once,
	 * before the post thread has run or succeeded.
	 */
	private void sendToServer(Context context, String regId, String gcmError )
	{
		com.melbetia.access.android.utils.AppLogger.logInfo(logTag, "GCMRegisteration sending to server (regId = "+regId+")");

		new RegisterPostThread(this, regId, gcmError).start();

		GCMRegistrar.setRegisteredOnServer(context, true);
	}

	/**
	 * Reports a failed registration. With the server communicator, it sends operation 41 with
	 * status 0 and whatever id GCMRegistrar still holds. Otherwise, it posts the error text to
	 * register.php.
	 */
	private void reportRegistrationError(String errorMsg)
	{
		String regId = GCMRegistrar.getRegistrationId(Main.context);

		if(com.melbetia.access.android.Main.useServerCommunicator)
		{
			JSONObject json = new JSONObject();

			try
			{
				json.put("google_mdm_registration_id", regId);
				json.put("google_mdm_registration_status", 0);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			new RegistrationPostThread(this, json).start();
		}
		else
		{
			sendToServer(Main.context, regId, errorMsg);
		}
	}

	private void sendAdminStatus(String regId, boolean status)
	{
		com.melbetia.access.android.utils.AppLogger.logInfo(logTag, "GCMRegisteration sending to server  device admin status = "+status);

		new AdminStatusPostThread(this, regId, status).start();

	}

	/**
	 * Success path: sends status 1 as operation 63 through RegistrationStatusThread, or posts the
	 * id with the text Success to register.php.
	 */
	private void reportRegistrationSuccess(String regId)
	{

		if(com.melbetia.access.android.Main.useServerCommunicator)
		{
			JSONObject json = new JSONObject();

			try
			{
				json.put("google_mdm_registration_id", regId);
				json.put("google_mdm_registration_status", 1);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			new RegistrationStatusThread(this, json).start();
		}
		else
		{
			sendToServer(Main.context, regId, "Success");
		}
	}


	/**
	 * Chain handler: for event 63, it logs when the Operation's progress is 1 and returns 2; every
	 * other code returns 3. The cast throws if the event object for 63 is not an Operation.
	 */
	@Override
	public int handle(int eventCode, Object eventObject)
	{
		int result	=   2 ;

		switch(eventCode)
		{

		case	63 :

			Operation resultOperation	= (Operation) eventObject ;
				if(((Operation) eventObject).getProgress() == 1)
				{
					com.melbetia.access.android.utils.AppLogger.logInfo("GCM Reg id ", "suceessfully sent to server");
				}

			result	=   2 ;
			break ;

    		default :
    			result	=   3 ;
		}

		return result ;
	}


	/**
	 * Sends the map as an x-www-form-urlencoded POST and only logs the status code; the response
	 * body is never read. Pairs are joined as key=value with & between, in the map's iteration
	 * order, and go in exactly as given, with no encoding. For example, regId=abc and status=0
	 * give regId=abc&status=0. A malformed url throws IllegalArgumentException. Any later failure
	 * is logged and swallowed, and the connection is disconnected in every case.
	 */
	public void postToUrl(final String url, final Map passedValues )
	{
		URL _URL = null;

		try
		{
			_URL = new URL(url);
		}
		catch (MalformedURLException malformedURLException)
		{
			throw new IllegalArgumentException("invalid url: " + url);
		}

		// Create the request body.
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator iterator = passedValues.entrySet().iterator();

		while (iterator.hasNext())
		{
			final Map.Entry param = (Map.Entry) iterator.next();
			// A null key or value is appended as the text null, for example when a report carries
			// no error string.
			bodyBuilder.append((String)param.getKey()).append('=').append((String)param.getValue());

			if (iterator.hasNext())
			{
				bodyBuilder.append('&');
			}
		}

		String body = bodyBuilder.toString();
		// The byte length, not the character length, sets the fixed streaming length below.
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;

		try
		{
			com.melbetia.access.android.utils.AppLogger.logInfo("GCMRegisteration URL", "> " + _URL );
			conn = (HttpURLConnection) _URL.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setReadTimeout(timeoutMs);
			conn.setConnectTimeout(timeoutMs);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			// post the request
			OutputStream outputStream = conn.getOutputStream();

			outputStream.write(bytes);
			outputStream.close();

			// handle the response
			int status = conn.getResponseCode();

			com.melbetia.access.android.utils.AppLogger.logInfo(logTag, "GCMRegisteration Posting status: " + status);


		}
		catch (Exception exception)
		{
			com.melbetia.access.android.utils.AppLogger.logInfo(logTag, "GCMRegisteration Posting regId to server Exception : " + exception.getMessage());
			exception.printStackTrace();
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	/**
	 * Does nothing until GCM has given an id and the policy store reports the device as activated.
	 * It then sends the status as operation 52 or as a form post to set_admin_status.php.
	 */
	public void updateAdminStatus(boolean status)
	{
		String regId = GCMRegistrar.getRegistrationId(Main.context);

		if(regId == null || regId.equals("") || !com.melbetia.access.android.database.PolicyStore.isDeviceActivated() )
			return;

		if(com.melbetia.access.android.Main.useServerCommunicator)
		{
			new AdminStatusThread(this, regId, status).start();
		}
		else
		{
			com.melbetia.access.android.utils.AppLogger.logInfo(logTag, "GCMRegisteration GCM already registered: " + regId);
			sendAdminStatus(regId, status);
		}

	}

	/**
	 * Needs Main.context to be set. Each call creates and registers a fresh receiver; a receiver
	 * from an earlier call is not unregistered here.
	 */
	public void register()
	{
		receiver = new RegistrationReceiver();
		receiverFilter  = new IntentFilter();
		receiverFilter.addAction("com.melbetia.access.android.ON_REGISTERED");
		receiverFilter.addAction("com.melbetia.access.android.ON_ERROR");
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from within the app.
		Main.context.registerReceiver(receiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);

		if ("YOUR_GCM_SENDER_ID" == null)
		{
			com.melbetia.access.android.utils.AppLogger.logDebug(logTag, "Missing SENDER_ID");
		} 
		else if ( !com.melbetia.access.android.Main.useServerCommunicator && "http://203.0.113.10/gcm_php_server/" == null )
		{
			com.melbetia.access.android.utils.AppLogger.logDebug(logTag, "Missing SERVER_URL");
		}
		else
		{
			// The two specific catches come before the general Exception, so each failure gets its
			// own log line.
			try
			{
				// Device and manifest checks; failures are caught below
				GCMRegistrar.a(Main.context);
				GCMRegistrar.b(Main.context);
				// An empty id means no registration yet. A non-empty id is reported as success at
				// once, without registering again.
				String regId = GCMRegistrar.getRegistrationId(Main.context);

				if (!regId.equals(""))
				{
					com.melbetia.access.android.utils.AppLogger.logInfo(logTag, "GCMRegisteration GCM already registered: " + regId);
					reportRegistrationSuccess(regId);
				}
				else
				{
					com.melbetia.access.android.utils.AppLogger.logInfo(logTag, "GCMRegisteration Registering GCM 1st time.... ");
					// No report is sent from this branch; reports come only from
					// RegistrationReceiver when one of its two broadcasts arrives.
					GCMRegistrar.register(Main.context, new String[]{"YOUR_GCM_SENDER_ID"});
				}
			}
			catch (IllegalStateException e)
			{
				com.melbetia.access.android.utils.AppLogger.logError(logTag, "Exception in GCMRegistrar.checkManifest! ");
				e.printStackTrace();
			}
			catch (UnsupportedOperationException e)
			{
				com.melbetia.access.android.utils.AppLogger.logError(logTag, "Exception in GCMRegistrar.checkDevice! ");
				e.printStackTrace();
			}
			catch (Exception e)
			{
				com.melbetia.access.android.utils.AppLogger.logError(logTag, "Exception in GCMRegistration! ");
				e.printStackTrace();
			}
		}
	}

	public String getRegistrationId()
	{
		return GCMRegistrar.getRegistrationId(Main.context);
	}

	/**
	 * Attaches to chain 3 at level 1000, as getInstance does; a second attach is ignored.
	 */
	public void attachToChain()
	{
		handlerChain = com.melbetia.access.android.notification.ChainRegistry.getChain(3);

		handlerChain.addHandler(this, 1000);
	}

	/**
	 * Same steps as attachToChain; getInstance calls this one when it first creates the instance.
	 */
	public void attachDelayed()
	{
		handlerChain = com.melbetia.access.android.notification.ChainRegistry.getChain(3);

		handlerChain.addHandler(this,1000);
	}


	/**
	 * Inner receiver, so it can reach the manager's report methods and logTag directly. A
	 * registered broadcast reports success and then the current Main.deviceAdminActive flag. An
	 * error broadcast reports the gcm_error extra. Any other action is ignored.
	 */
	private class RegistrationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String error = null ;
			String regId = null;

			if (action.equals("com.melbetia.access.android.ON_REGISTERED"))
			{
				regId = intent.getStringExtra("gcm_registration_id");
				com.melbetia.access.android.utils.AppLogger.logInfo(logTag, "GCMRegisteration GCM successfully registered: " + regId);
				reportRegistrationSuccess(regId);
				// updateAdminStatus reads the id back from GCMRegistrar instead of using regId,
				// and returns early if the device is not activated.
				updateAdminStatus( com.melbetia.access.android.Main.deviceAdminActive);
			} 
			else if (action.equals("com.melbetia.access.android.ON_ERROR"))
			{
				error = intent.getStringExtra("gcm_error");
				com.melbetia.access.android.utils.AppLogger.logInfo(logTag, "GCMRegisteration GCM error on registeration: " + error);
				reportRegistrationError(error);
			}

		}
	}
}
