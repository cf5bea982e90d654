/*
 * Background task that sends one PaymentRequest as a GET to its URL and wraps the body in a
 * PaymentResponse. Only params[0] is used, and it must be a PaymentRequest or the cast throws
 * ClassCastException.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class PaymentTask extends AsyncRequestTask<Object, PaymentResponse> {

	private static final String TAG = PaymentTask.class.getName();
	
	public PaymentTask(Context context) {
		super(context);
	}

	@Override
	protected PaymentResponse runInBackground(Object[] params) throws IOException, JSONException, PaymentException {
		return requestPayment(params);
	}

	protected PaymentResponse requestPayment(Object... params) throws IOException, JSONException, PaymentException {
		PaymentRequest request = (PaymentRequest) params[0];
		String url = request.toUrl();
		DebugUtils.v(TAG,"url=" + url);
		String result = HttpHelper.getInstance().get(url);
		PaymentResponse response = new PaymentResponse(result);
		DebugUtils.v(TAG,"response=" + result);
		return response;
	}
	
}
