package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SMS to send (number, text, extra info) and whether the user confirms first ("1"); code -1
 * when the server refused.
 */
public class PrepayResponse extends JsonBean {

	private static final long serialVersionUID = 1L;

	private final int code;

	public PrepayResponse(JSONObject answer) throws JSONException {
		super(dataOf(answer));
		code = answer.optInt("code");
	}

	public int getCode() {
		return code;
	}

	public String getConfirmType() {
		return str("confirmType");
	}

	public String getNumber() {
		return str("number");
	}

	public String getContent() {
		return str("content");
	}

	public String getInfo() {
		return str("info");
	}
}
