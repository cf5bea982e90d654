package com.prinevia.sdk;

/**
 * Asks the server whether the trade was paid ("confirm").
 */
public class ConfirmRequest extends ParamsRequest {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getPath() {
		return "confirm";
	}

	public void setSession(String v) {
		put("session", v);
	}

	public void setTradeNo(String v) {
		put("tradeNo", v);
	}
}
