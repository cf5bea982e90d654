package com.prinevia.sdk;

/**
 * Asks the server ("prepay") for the SMS that pays a price on an SMS channel.
 */
public class PrepayRequest extends ParamsRequest {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getPath() {
		return "prepay";
	}

	public void setChannelId(String v) {
		put("channelId", v);
	}

	public void setPrice(String v) {
		put("price", v);
	}

	public void setChannelCode(String v) {
		put("channelCode", v);
	}

	public void setAccountId(String v) {
		put("accountId", v);
	}

	public void setProductSsc(String v) {
		put("productSsc", v);
	}

	public void setMcc(String v) {
		put("mcc", v);
	}

	public void setMnc(String v) {
		put("mnc", v);
	}
}
