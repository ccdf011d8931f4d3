/*
 * Keeps the status from the last server reply in one lazily created instance. parseResponse pulls
 * each element from the response XML with CustomXMLParser and stores it through the setters, so
 * the getters show the values from the most recent reply. Numeric elements that come back empty
 * store -1.
 */
package com.melbetia.access.android.utils;

public class ServerStatus {
	
	private static ServerStatus instance = null;
	private int remainingAttempts;
	private int mobileClientPassword = -1;
	/**
	 * Starts at 1, unlike the -1 defaults beside it, until a reply with update_response sets it.
	 */
	private int newerUpdateAvailable = 1;
	private int forceUpgrade = -1;
	private String cookies = "";
	private String history = "";

	private String lastValue = "";
	private boolean locked = false;
	private String deviceStatus = "";
	
	public static ServerStatus getInstance(){
		// Locking on the class stops two threads from creating separate instances on first use.
		synchronized (ServerStatus.class) {
			if(instance==null){
				instance = new ServerStatus();
			}				
		}
		
		return instance;
	}
	
	public void setRemainingAttempts(int attempts) {
		remainingAttempts = attempts;
	}
	
	public void parseResponse(String responseXML){
		
		lastValue = CustomXMLParser.getInstance().getElementContent(responseXML, "remaining_attempts");
		if (!lastValue.equals("")) {
			// A non-numeric value makes parseInt throw NumberFormatException. Fields parsed before
			// it stay updated, and the later ones keep their old values.
			setRemainingAttempts(Integer.parseInt(lastValue));
		} else {
			setRemainingAttempts(-1);
		}

		lastValue = CustomXMLParser.getInstance().getElementContent(responseXML, "cookies");
		setCookies(lastValue);
		
		lastValue = CustomXMLParser.getInstance().getElementContent(responseXML, "history");
		setHistory(lastValue);
		
		lastValue = CustomXMLParser.getInstance().getElementContent(responseXML, "enable_mobile_client_password");
		if (!lastValue.equals("")) {
			setMobileClientPassword(Integer.parseInt(lastValue));
		} else {
			setMobileClientPassword(-1);
		}

		String updateRespone = CustomXMLParser.getInstance().getElementAt(responseXML,	"update_response",0);
		// Without an update_response element, newerUpdateAvailable and forceUpgrade keep the
		// values from earlier replies.
		if (updateRespone != null) {
			lastValue = CustomXMLParser.getInstance().getElementContent(updateRespone, "newer_update_available");
			if (!lastValue.equals("")) {
				setNewerUpdateAvailable(Integer.parseInt(lastValue));
			} else {
				setNewerUpdateAvailable(-1);
			}

			lastValue = CustomXMLParser.getInstance().getElementContent(updateRespone, "force_upgrade");
			if (!lastValue.equals("")) {
				setForceUpgrade(Integer.parseInt(lastValue));
			} else {
				setForceUpgrade(-1);
			}
		}
		
		// an error containing "locked" means the server is locked
		lastValue = CustomXMLParser.getInstance().getElementContent(responseXML, "error");
		// Any error text containing "locked", such as "account locked", sets the flag; any other
		// error text clears it.
		if (lastValue.contains("locked")) {
			setLocked(true);
		} else {
			setLocked(false);
		}
		lastValue = CustomXMLParser.getInstance().getElementContent(responseXML, "device_status");
		if (lastValue.equals("")) {
			setDeviceStatus("");
		} else {
			setDeviceStatus(lastValue);
		}
		
	}

	public void setLocked(boolean value){
		locked = value;
	}

	public int getRemainingAttempts() {
		return remainingAttempts;
	}
	
	public void setMobileClientPassword(int mobileClientPassword) {
		this.mobileClientPassword = mobileClientPassword;
	}
	
	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	public String getHistory() {
		return history;
	}
	
	public void setNewerUpdateAvailable(int newerUpdateAvailable) {
		this.newerUpdateAvailable = newerUpdateAvailable;
	}

	public void setHistory(String history) {
		this.history = history;
	}
	
	public void setForceUpgrade(int forceUpgrade) {
		this.forceUpgrade = forceUpgrade;
	}

	public boolean isLocked() {
		return locked;
	}
	
	public void setDeviceStatus(String status)
	{
		deviceStatus = status;
	}
	
	public String getDeviceStatus()
	{
		return deviceStatus;		
	}
}
