package com.prinevia.sdk;

import com.prinevia.paysdk.PaymentState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order's payment state; code -1 when the server refused the request. An unpaid order has no
 * PaymentState (null).
 */
public class VerifyResponse extends JsonBean {

	private static final long serialVersionUID = 1L;

	private final int code;

	public VerifyResponse(JSONObject answer) throws JSONException {
		super(dataOf(answer));
		code = answer.optInt("code");
	}

	public int getCode() {
		return code;
	}

	public PaymentState getPaymentState() {
		return state("paymentState");
	}

	public boolean isConfirmed() {
		return bool("confirmed");
	}

	public double getRealAmount() {
		return number("realAmount");
	}

	public String getRealCurrency() {
		return str("realCurrency");
	}

	public double getRate() {
		return number("rate");
	}
}
