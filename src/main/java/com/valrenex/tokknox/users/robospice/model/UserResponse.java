/*
 * A User parsed together with the API status fields; isSucceeded is true only when result equals
 * "OK", so a missing result counts as a failure.
 */
package com.valrenex.tokknox.users.robospice.model;

import com.valrenex.tokknox.users.model.User;

import java.util.Locale;

public class UserResponse extends User {

	public String result;
	public int errorCode;
	public String errorMessage;
	
	public boolean isSucceeded() {
		return "OK".equals(result);
	}
	
	@Override
	public String toString() {
		return String.format(Locale.US, "result=%s, errorCode=%d, errorMessage=%s", 
				result, errorCode, errorMessage);
	}

}
