/*
 * Holds one policy setting as a key, a string value, a timestamp and an enabled flag, plus a
 * public ThresholdSettings reference that stays null until a caller assigns it.
 */
package com.melbetia.access.android.policy;

public class PolicyEntry {
	private String key ;
	private String value;
	private long timestamp;
	private boolean enabled;
	
	public ThresholdSettings limits = null;
	
	/**
	 * Leaves key and value null, timestamp 0 and enabled false until the setters run.
	 */
	public PolicyEntry(){
		
	}
	public PolicyEntry(String key, String value,long timestamp,boolean enabled)
	{
		this.key = key;
		this.value = value;
		this.timestamp = timestamp;
		this.enabled = enabled;
	}
	
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public boolean isEnabled() {
		return enabled;
	}
	
	
}
