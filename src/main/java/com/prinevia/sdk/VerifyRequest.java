package com.prinevia.sdk;

/**
 * Asks the server for an order's payment state ("status"); signed with the app secret.
 */
public class VerifyRequest extends ParamsRequest {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getPath() {
		return "status";
	}

	public void setOrderId(String v) {
		put("orderId", v);
	}

	public void setAppId(String v) {
		put("appId", v);
	}

	public void setMyId(String v) {
		put("myId", v);
	}

	public void setSessionId(String v) {
		put("sessionId", v);
	}
}
