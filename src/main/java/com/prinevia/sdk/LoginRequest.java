package com.prinevia.sdk;

/**
 * Log-in with user name and password; the answer holds the user's token.
 */
public class LoginRequest extends ParamsRequest {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getPath() {
		return "login";
	}

	public void setUserName(String v) {
		put("userName", v);
	}

	public void setPassword(String v) {
		put("password", v);
	}
}
