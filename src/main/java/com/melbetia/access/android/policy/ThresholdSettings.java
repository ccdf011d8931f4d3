/*
 * Carries seven integer limits that are only ever written, through setters that store any value
 * without checks.
 */
package com.melbetia.access.android.policy;

public class ThresholdSettings {
	private int attemptCount;
	private int lockoutCount;
	private int warningCount;
	private int scanLevel;
	private int reportLevel;
	private int errorCount;
	private int priority; 
		
	/**
	 * Starts the four counts at 0, scanLevel and reportLevel at 1, and priority at -1; these
	 * values stand until a setter replaces them.
	 */
	public ThresholdSettings() {
		attemptCount = 0;
		lockoutCount = 0;
		warningCount = 0;
		scanLevel = 1;
		reportLevel = 1;
		errorCount = 0;
		priority = -1;
	}
	
	
	
	public void setPriority(int priority) {
		this.priority = priority;
	}



	public void setAttemptCount(int attemptCount) {
		this.attemptCount = attemptCount;
	}



	public void setLockoutCount(int lockoutCount) {
		this.lockoutCount = lockoutCount;
	}



	public void setWarningCount(int warningCount) {
		this.warningCount = warningCount;
	}



	public void setScanLevel(int scanLevel) {
		this.scanLevel = scanLevel;
	}



	public void setReportLevel(int reportLevel) {
		this.reportLevel = reportLevel;
	}



	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}



	
	
	
}
