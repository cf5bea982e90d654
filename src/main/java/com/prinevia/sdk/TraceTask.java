/*
 * Sends only the first TraceBean given to execute, in AsyncRequestTask's background step; a
 * refused trace gives a TraceResult over an empty object, so isSuccess returns false.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/**
 * Sends a trace and returns the server's TraceResult.
 */
public class TraceTask extends AsyncRequestTask<TraceBean, TraceResult> {

	public TraceTask(Context context) {
		super(context);
	}

	@Override
	protected TraceResult runInBackground(TraceBean[] params) throws IOException, JSONException, PaymentException {
		return new TraceResult(params[0].send());
	}
}
