package com.prinevia.sdk;

import com.prinevia.paysdk.PaymentState;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of a server answer, kept as its JSON text so that it stays Serializable, and read by
 * field name.
 */
public class JsonBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String json;
	private transient JSONObject object;

	JsonBean(JSONObject object) {
		this.object = object == null ? new JSONObject() : object;
		json = this.object.toString();
	}

	/** The answer's "data", or null when its code is -1 (refused); a missing "data" is an error. */
	static JSONObject dataOf(JSONObject answer) throws JSONException {
		return answer.optInt("code") == -1 ? null : answer.getJSONObject("data");
	}

	protected JSONObject json() {
		if (object == null) {
			try {
				object = new JSONObject(json);
			} catch (JSONException e) {
				object = new JSONObject();
			}
		}
		return object;
	}

	protected String str(String name) {
		return json().isNull(name) ? null : json().optString(name);
	}

	protected int integer(String name) {
		return json().optInt(name);
	}

	protected double number(String name) {
		return json().optDouble(name, 0);
	}

	protected boolean bool(String name) {
		return json().optBoolean(name);
	}

	/** The PaymentState named by the field; null for any other value (e.g. an unpaid order). */
	protected PaymentState state(String name) {
		for (PaymentState state : PaymentState.values()) {
			if (state.name().equals(str(name))) {
				return state;
			}
		}
		return null;
	}
}
