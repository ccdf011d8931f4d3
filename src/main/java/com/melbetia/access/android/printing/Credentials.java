/*
 * Mutable holder for an email and auth token; PrintService keeps one and reads its token in
 * initClient.
 */
package com.melbetia.access.android.printing;

public class Credentials {

	private String email;
	private String authToken;
	
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAuthToken() {
		return authToken;
	}
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
}
