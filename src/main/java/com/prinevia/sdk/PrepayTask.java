/*
 * In AsyncRequestTask's background step, sends only the first PrepayRequest given to execute and
 * wraps the answer in a PrepayResponse, whose code is -1 on a refusal.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/**
 * Sends a PrepayRequest.
 */
public class PrepayTask extends AsyncRequestTask<PrepayRequest, PrepayResponse> {

	public PrepayTask(Context context) {
		super(context);
	}

	@Override
	protected PrepayResponse runInBackground(PrepayRequest[] params) throws IOException, JSONException, PaymentException {
		return new PrepayResponse(params[0].send());
	}
}
