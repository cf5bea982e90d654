/*
 * A read-only view over the order object. Each getter reads one field through JsonBean, so a
 * missing string gives null, a missing number gives 0 and a missing flag gives false.
 */
package com.prinevia.sdk;

import org.json.JSONObject;

/**
 * The order the pre-order created: its ids, session, gateway and how to poll its state.
 */
public class PaymentConfig extends JsonBean {

	private static final long serialVersionUID = 1L;

	PaymentConfig(JSONObject object) {
		super(object);
	}

	public String getCyOrderId() {
		return str("cyOrderId");
	}

	public String getTradeNo() {
		return str("tradeNo");
	}

	public String getUid() {
		return str("uid");
	}

	public String getSession() {
		return str("session");
	}

	public String getAccessKey() {
		return str("accessKey");
	}

	public int getCpDealFlag() {
		return integer("cpDealFlag");
	}

	public String getGatewayUrl() {
		return str("gatewayUrl");
	}

	public boolean needConfirm() {
		return bool("needConfirm");
	}

	public int getSuccessRetryCount() {
		return integer("successRetryCount");
	}

	public int getFailureRetryCount() {
		return integer("failureRetryCount");
	}

	/**
	 * optLong rather than integer(), so a value beyond int range keeps its full size; missing
	 * gives 0.
	 */
	public long getRetryIntervalMs() {
		return json().optLong("retryIntervalMs");
	}
}
