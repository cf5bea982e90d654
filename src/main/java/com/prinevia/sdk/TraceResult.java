package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a trace: whether the channel may start, and the ids and price the
 * channel uses. A refusal (code -1) is not a success.
 */
public class TraceResult extends JsonBean {

	private static final long serialVersionUID = 1L;

	public TraceResult(JSONObject answer) throws JSONException {
		super(dataOf(answer));
	}

	public boolean isSuccess() {
		return bool("success");
	}

	public int getResultCode() {
		return integer("resultCode");
	}

	public String getSerialNumber() {
		return str("serialNumber");
	}

	public String getMyId() {
		return str("myId");
	}

	public double getPrice() {
		return number("price");
	}

	public String getCurrency() {
		return str("currency");
	}

	public String getProductSsc() {
		return str("productSsc");
	}
}
