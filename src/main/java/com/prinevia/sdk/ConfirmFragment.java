/*
 * Shows a charge summary built from the "result", "price" and "card_info" arguments. Its button
 * sends a signed ChargeRequest for either a saved card (by its "id") or a new card's fields. A
 * successful answer fills the result's state, real amount and currency, then reports request code
 * 0. A failure shows the server's message and reports code 9 with PAYMENT_FAILED. Once a charge
 * starts, Back does nothing.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the amount and the card; its button charges the card through the server, then shows the
 * result (0), or ends with the error (9). Back is ignored while the charge runs.
 */
public class ConfirmFragment extends CardStepFragment {

	private JSONObject card;
	private PaymentResult result;
	private boolean charging;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflate(inflater, container, "card_step");
		result = (PaymentResult) args().getSerializable("result");
		Price price = (Price) args().getSerializable("price");
		try {
			card = new JSONObject(args().getString("card_info"));
		} catch (JSONException e) {
			// Unreadable card info falls back to an empty object, so the summary shows no digits
			// and the charge takes the new-card branch with empty values.
			card = new JSONObject();
		}
		String number = card.optString("number");
		((TextView) view("card_text")).setText(string("card_confirm", price.getAmount(), price.getCurrency(),
				result.getOrder().getProductName(), number.substring(Math.max(0, number.length() - 4))));
		Button pay = (Button) view("card_button");
		pay.setText(string("card_pay"));
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				charge();
			}
		});
		return root;
	}

	private void charge() {
		ChargeRequest request = new ChargeRequest();
		request.setToken(SessionStore.getInstance(getActivity()).getToken());
		request.setCyOrderId(result.getCyOrderId());
		if (card.has("id")) {
			request.setCardId(card.optString("id"));
		} else {
			request.setNumber(card.optString("number"));
			request.setHolder(card.optString("holder"));
			request.setExpiry(card.optString("expiry"));
			request.setCvv(card.optString("cvv"));
		}
		// The sign covers every parameter set above, so it must be computed after them, using the
		// order's app secret.
		request.setSign(request.sign(result.getOrder().getAppSecret()));
		charging = true;
		view("card_button").setEnabled(false);
		new CardTask(getActivity()) {
			@Override
			protected void onPostRun(JSONObject data) {
				// A missing paymentState counts as STATUS_PROCESSING.
				result.setPaymentState(PaymentState.valueOf(data.optString("paymentState", "STATUS_PROCESSING")));
				result.setRealAmount(data.optDouble("realAmount", 0));
				result.setRealCurrency(data.optString("realCurrency"));
				report(0, new Intent().putExtra("result", result));
			}

			@Override
			protected void onFailedRun(PaymentException e) {
				if (getActivity() != null) {
					toast(e.getMessage());
				}
				report(9, new Intent().putExtra("ec", PaymentErrorCode.PAYMENT_FAILED));
			}
		}.execute(request);
	}

	@Override
	protected void onBack() {
		if (!charging) {
			super.onBack();
		}
	}
}
