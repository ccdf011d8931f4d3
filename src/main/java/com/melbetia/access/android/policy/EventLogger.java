/*
 * Reports blocked URLs off the calling thread: logBlockedUrl builds a JSON payload, hands it to a
 * fresh EventLogger copy, and starts a ReportThread that passes that copy's payload to
 * ServerCommunicator.sendOperationNow. getInstance lazily creates one shared logger under the
 * class lock.
 */
package com.melbetia.access.android.policy;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger 
{

	public static EventLogger instance = null;
	
	private ArrayList pendingEvents = null;
	
	JSONObject payload = null;
	
	public EventLogger()
	{
		pendingEvents = new ArrayList();
	}
	
	public static EventLogger getInstance()
	{
		synchronized(EventLogger.class)
		{
			if(instance == null)	
				instance = new EventLogger();
		}
		return instance;			
	}
	
	/**
	 * Synchronized so two calls cannot overwrite payload between its creation and its copy.
	 */
	public synchronized void logBlockedUrl(String url, String action , long action_timestamp)
	{
		payload = new JSONObject();		
		try {
			payload.put("blocked" , "1");
			payload.put("url" , url);
			payload.put("action" , action);
			payload.put("action_timestamp", action_timestamp);			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Each report thread gets its own holder so a later call cannot replace this payload.
		EventLogger snapshot = new EventLogger();
		snapshot.payload = payload;
		ReportThread thread = new ReportThread(snapshot);
		thread.start();
	}	
}
