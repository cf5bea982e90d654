/*
 * Runs a BalanceRequest in the background and returns the integer "balance" from the answer's data
 * section. An answer without data becomes a SERVER_ERROR that carries the server's "message" text.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the wallet balance; a refusal (code -1) fails with the server's message.
 */
public class BalanceQueryTask extends AsyncRequestTask<BalanceRequest, Integer> {

	public BalanceQueryTask(Context context) {
		super(context);
	}

	@Override
	protected Integer runInBackground(BalanceRequest[] params) throws IOException, JSONException, PaymentException {
		JSONObject answer = params[0].send();
		JSONObject data = JsonBean.dataOf(answer);
		if (data == null) {
			throw new PaymentException(PaymentException.ErrorType.SERVER_ERROR, answer.optString("message"));
		}
		return data.getInt("balance");
	}
}
