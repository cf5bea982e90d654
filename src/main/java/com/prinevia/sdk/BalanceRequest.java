package com.prinevia.sdk;

/**
 * Asks for the wallet balance of the logged-in user ("balance").
 */
public class BalanceRequest extends ParamsRequest {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getPath() {
		return "balance";
	}

	public void setToken(String v) {
		put("token", v);
	}
}
