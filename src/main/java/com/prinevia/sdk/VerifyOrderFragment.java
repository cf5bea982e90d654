/*
 * The order check starts in onCreate, so it runs once each time the fragment is created, while the
 * view is only a spinner. It signs a VerifyRequest with the app secret from the result's order and
 * runs a VerifyTask with the host activity. The response's state, real amount, currency and rate
 * are copied onto the same PaymentResult taken from the arguments, and that object is handed back.
 */
package com.prinevia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineViaMainActivity;

/**
 * Asks the server for the state of the given result's order and returns the updated result with
 * PrineViaMainActivity.returnResult (an unpaid order as processing); a failed request ends with
 * finishWithError.
 */
public class VerifyOrderFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new ProgressBar(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PaymentResult result = (PaymentResult) getArguments().getSerializable("result");
		// The cast requires the host to be a PrineViaMainActivity; onCreate runs after the
		// fragment is attached, so getActivity is set here.
		final PrineViaMainActivity host = (PrineViaMainActivity) getActivity();
		VerifyRequest request = new VerifyRequest();
		request.setOrderId(result.getCyOrderId());
		request.setSessionId(result.getOperateId());
		request.setSign(request.sign(result.getOrder().getAppSecret()));
		new VerifyTask(host) {
			@Override
			protected void onPostRun(VerifyResponse response) {
				// Code -1 means the server refused the check; the flow ends with a server error
				// and the result is not returned.
				if (response.getCode() == -1) {
					host.finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
					return;
				}
				result.setPaymentState(response.getPaymentState() != null ? response.getPaymentState()
						: PaymentState.STATUS_PROCESSING);
				result.setRealAmount(response.getRealAmount());
				result.setRealCurrency(response.getRealCurrency());
				result.setRate(response.getRate());
				host.returnResult(result);
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				// Only NETWORK_ERROR maps to CONNECTION_ERROR; SERVER_ERROR maps to
				// PAYMENT_SERVER_ERROR.
				host.finishWithError(e.getErrorType() == PaymentException.ErrorType.NETWORK_ERROR
						? PaymentErrorCode.CONNECTION_ERROR : PaymentErrorCode.PAYMENT_SERVER_ERROR);
			}
		}.execute(request);
	}
}
