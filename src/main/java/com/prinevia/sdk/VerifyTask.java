package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/**
 * The one status poll: asks for an order's payment state.
 */
public class VerifyTask extends AsyncRequestTask<VerifyRequest, VerifyResponse> {

	public VerifyTask(Context context) {
		super(context);
	}

	@Override
	protected VerifyResponse runInBackground(VerifyRequest[] params) throws IOException, JSONException, PaymentException {
		return new VerifyResponse(params[0].send());
	}
}
