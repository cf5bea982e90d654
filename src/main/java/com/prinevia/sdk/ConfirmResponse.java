package com.prinevia.sdk;

import com.prinevia.paysdk.PaymentResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The confirm answer: success when the server holds the trade as paid, with the result it holds.
 */
public class ConfirmResponse extends JsonBean {

	private static final long serialVersionUID = 1L;

	public ConfirmResponse(JSONObject answer) throws JSONException {
		super(dataOf(answer));
	}

	public boolean isSuccess() {
		return bool("success");
	}

	public PaymentResult getResult() {
		JsonBean r = new JsonBean(json().optJSONObject("result"));
		PaymentResult result = new PaymentResult();
		result.setPaymentState(r.state("paymentState"));
		result.setCyOrderId(r.str("cyOrderId"));
		result.setRealAmount(r.number("realAmount"));
		result.setRealCurrency(r.str("realCurrency"));
		result.setRate(r.number("rate"));
		return result;
	}
}
