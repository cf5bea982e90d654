package com.prinevia.sdk;

/**
 * Charges an order to a saved card (cardId) or to a new card (number, holder, expiry, cvv).
 * Signed.
 */
public class ChargeRequest extends ParamsRequest {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getPath() {
		return "charge";
	}

	public void setToken(String v) {
		put("token", v);
	}

	public void setCyOrderId(String v) {
		put("cyOrderId", v);
	}

	public void setCardId(String v) {
		put("cardId", v);
	}

	public void setNumber(String v) {
		put("number", v);
	}

	public void setHolder(String v) {
		put("holder", v);
	}

	public void setExpiry(String v) {
		put("expiry", v);
	}

	public void setCvv(String v) {
		put("cvv", v);
	}
}
