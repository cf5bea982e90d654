/*
 * Each setter stores one named parameter through ParamsRequest.put, and the "trace" path comes
 * from TraceBean. payType is an int and is sent as its decimal text, so 3 becomes "3".
 */
package com.prinevia.sdk;

/**
 * The trace of a payment on the chosen channel, for the pre-order's trade; signed.
 */
public class PayRequest extends TraceBean {

	private static final long serialVersionUID = 1L;

	public void setChannelCode(String v) {
		put("channelCode", v);
	}

	public void setChannelName(String v) {
		put("channelName", v);
	}

	public void setCountry(String v) {
		put("country", v);
	}

	public void setCurrency(String v) {
		put("currency", v);
	}

	public void setTradeNo(String v) {
		put("tradeNo", v);
	}

	public void setAppId(String v) {
		put("appId", v);
	}

	public void setPayType(int v) {
		put("payType", v);
	}

	public void setSession(String v) {
		put("session", v);
	}

	public void setProductName(String v) {
		put("productName", v);
	}
}
