package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a log-in, cards or charge request and returns the answer's "data"; an answer with code -1
 * fails with the server's message.
 */
public class CardTask extends AsyncRequestTask<ParamsRequest, JSONObject> {

	public CardTask(Context context) {
		super(context);
	}

	@Override
	protected JSONObject runInBackground(ParamsRequest[] params) throws IOException, JSONException, PaymentException {
		JSONObject answer = params[0].send();
		if (answer.optInt("code", -1) != 0) {
			throw new PaymentException(PaymentException.ErrorType.SERVER_ERROR, answer.optString("message"));
		}
		JSONObject data = answer.optJSONObject("data");
		return data != null ? data : new JSONObject();
	}
}
