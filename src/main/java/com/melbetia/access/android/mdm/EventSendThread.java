/*
 * Sends a prepared device-info JSON object to the server as operation 41 on a background thread.
 * Event 41 is the same id that DeviceInfo.handle reacts to.
 */
package com.melbetia.access.android.mdm;

import com.melbetia.access.android.network.ServerCommunicator;

import org.json.JSONObject;

class EventSendThread extends Thread {
	private final JSONObject eventJsonObject;
	final DeviceInfo deviceInfo;

	EventSendThread(DeviceInfo deviceInfo, JSONObject jsonObject) {
		super();
		this.deviceInfo = deviceInfo;
		this.eventJsonObject = jsonObject;
	}

	@Override
	public void run(){
		ServerCommunicator.getInstance().sendOperationNow(41, new Object[]{eventJsonObject});
	}
}
