/*
 * Parsed once in the constructor from the server's answer. code and message are always read. The
 * order, price, account and payment info are built only when dataOf finds the code is not -1. On a
 * refusal these four stay null, so callers check getCode before using them.
 */
package com.prinevia.sdk;

import com.prinevia.bean.Price;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pre-order's answer: code -1 with a message when refused, else the order (getData), its
 * price, the user's account and the payment info with the channel categories.
 */
public class PreOrderResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final String message;
	private PaymentConfig data;
	private Price price;
	private Account account;
	private PaymentInfo paymentInfo;

	public PreOrderResponse(JSONObject answer) throws JSONException {
		code = answer.optInt("code");
		message = answer.optString("message");
		// dataOf returns null only for code -1; any other code without "data" throws a
		// JSONException, and the whole task fails.
		JSONObject d = JsonBean.dataOf(answer);
		if (d != null) {
			// The order sits one level deeper, at data.data. price and paymentInfo must be
			// present, because getJSONObject throws when they are absent. account may be missing:
			// optJSONObject gives null, and JsonBean turns that into an empty object, so its
			// getters return null or 0.
			data = new PaymentConfig(d.getJSONObject("data"));
			JSONObject p = d.getJSONObject("price");
			price = new Price();
			price.setCountry(p.optString("country"));
			price.setCurrency(p.optString("currency"));
			// A missing or non-numeric amount becomes 0.
			price.setAmount(p.optDouble("amount", 0));
			account = new Account(d.optJSONObject("account"));
			paymentInfo = new PaymentInfo(d.getJSONObject("paymentInfo"));
		}
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public PaymentConfig getData() {
		return data;
	}

	public Price getPrice() {
		return price;
	}

	public Account getAccount() {
		return account;
	}

	public PaymentInfo getPaymentInfo() {
		return paymentInfo;
	}

	/** The user's wallet account: its balance and the genies this order needs. */
	public static class Account extends JsonBean {

		private static final long serialVersionUID = 1L;

		Account(JSONObject object) {
			super(object);
		}

		public String getId() {
			return str("id");
		}

		public String getAppId() {
			return str("appId");
		}

		/**
		 * optLong keeps user ids beyond int range; a missing id gives 0.
		 */
		public long getUserId() {
			return json().optLong("userId");
		}

		public String getAccessToken() {
			return str("accessToken");
		}

		public String getMerchantId() {
			return str("merchantId");
		}

		public String getSignature() {
			return str("signature");
		}

		public double getNeedGenies() {
			return number("needGenies");
		}

		public double getBalance() {
			return number("balance");
		}
	}

	/** What the dialog shows: the amount to pay and the channel categories. */
	public static class PaymentInfo extends JsonBean {

		private static final long serialVersionUID = 1L;

		/**
		 * Filled only in the constructor. getCategories returns this same list, so a caller's
		 * changes show up in later calls.
		 */
		private final ArrayList<ChannelCategory> categories = new ArrayList<ChannelCategory>();

		PaymentInfo(JSONObject object) {
			super(object);
			JSONArray list = json().optJSONArray("categories");
			// The null check is in the loop condition, so a missing "categories" leaves the list
			// empty instead of throwing. An element that is not an object reaches ChannelCategory
			// as null, through optJSONObject.
			for (int i = 0; list != null && i < list.length(); i++) {
				categories.add(new ChannelCategory(list.optJSONObject(i)));
			}
		}

		public String getCurrency() {
			return str("currency");
		}

		public double getAmount() {
			return number("amount");
		}

		public List<ChannelCategory> getCategories() {
			return categories;
		}
	}
}
