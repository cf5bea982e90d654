package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/**
 * Sends the pre-order; a refusal (code -1) reaches onPostRun with its message.
 */
public class PreOrderTask extends AsyncRequestTask<PreOrderRequest, PreOrderResponse> {

	public PreOrderTask(Context context) {
		super(context);
	}

	@Override
	protected PreOrderResponse runInBackground(PreOrderRequest[] params) throws IOException, JSONException, PaymentException {
		return new PreOrderResponse(params[0].send());
	}
}
