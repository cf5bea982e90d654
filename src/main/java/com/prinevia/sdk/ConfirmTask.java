/*
 * Sends one ConfirmRequest, the first of the task's parameters, and wraps the raw answer in a
 * ConfirmResponse built from its data section.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/**
 * Sends a confirm request and returns the server's answer.
 */
public class ConfirmTask extends AsyncRequestTask<ConfirmRequest, ConfirmResponse> {

	public ConfirmTask(Context context) {
		super(context);
	}

	@Override
	protected ConfirmResponse runInBackground(ConfirmRequest[] params) throws IOException, JSONException, PaymentException {
		return new ConfirmResponse(params[0].send());
	}
}
