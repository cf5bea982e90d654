package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineViaMainActivity;

/**
 * Shows the payment's result; its button (and Back) ends the flow with it: in PrineViaMainActivity
 * (the wallet, whose trace said paid) with finishWithResult, in the card flow with 7.
 */
public class ResultFragment extends CardStepFragment {

	private PaymentResult result;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflate(inflater, container, "card_step");
		if (getActivity() instanceof PrineViaMainActivity) {
			// the wallet's make-sure OK leaves the channel dialog showing over this result
			((PrineViaMainActivity) getActivity()).dismissPaymentDialog();
		}
		result = (PaymentResult) args().getSerializable("result");
		if (result == null) {
			TraceResult trace = (TraceResult) args().getSerializable("trace");
			result = newResult(args());
			result.setPaymentState(PaymentState.STATUS_FULL);
			result.setRealAmount(trace.getPrice());
			result.setRealCurrency(trace.getCurrency());
		}
		String state = result.getPaymentState() == PaymentState.STATUS_PROCESSING ? "result_processing" : "result_success";
		((TextView) view("card_text")).setText(string(state) + "\n" + result.getOrder().getProductName());
		Button ok = (Button) view("card_button");
		ok.setText(string("result_ok"));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		return root;
	}

	@Override
	protected void onBack() {
		if (getActivity() instanceof PrineViaMainActivity) {
			((PrineViaMainActivity) getActivity()).finishWithResult(result);
		} else {
			report(7, new Intent().putExtra("result", result));
		}
	}
}
