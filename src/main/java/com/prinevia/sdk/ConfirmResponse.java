/*
 * Reads the data section of a confirm answer and rebuilds a PaymentResult from its "result"
 * object. A new Order and a ChannelInfo are added when those nested objects are present.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The confirm answer: success when the server holds the trade as paid, with the result it holds
 * (with its order and channel).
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
		JSONObject o = r.json().optJSONObject("order");
		// Without a nested "order" the result has no order. Absent order fields take the org.json
		// opt defaults: empty text, false, or NaN for the amount.
		if (o != null) {
			Order order = new Order();
			order.setOrderID(o.optString("orderID"));
			order.setProductName(o.optString("productName"));
			order.setAmount(o.optDouble("amount"));
			order.setCurrency(o.optString("currency"));
			order.setCountry(o.optString("country"));
			order.setIsCpDeal(o.optBoolean("isCpDeal"));
			result.setOrder(order);
		}
		// The channel is set only when the answer carries one.
		if (r.json().optJSONObject("channel") != null) {
			result.setChannel(new ChannelInfo(r.json().optJSONObject("channel")));
		}
		return result;
	}
}
