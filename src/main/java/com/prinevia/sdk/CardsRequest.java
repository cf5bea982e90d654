package com.prinevia.sdk;

/**
 * The saved cards of the user with this token.
 */
public class CardsRequest extends ParamsRequest {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getPath() {
		return "cards";
	}

	public void setToken(String v) {
		put("token", v);
	}
}
