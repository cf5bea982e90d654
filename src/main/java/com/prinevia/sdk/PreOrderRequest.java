/*
 * Collects the order, device and locale fields as string parameters. getHttpParams lists them in
 * the order the setters were first called. send() returns the raw JSON, which PreOrderTask wraps
 * in a PreOrderResponse.
 */
package com.prinevia.sdk;

/**
 * Asks the server to create the order ("preorder"); signed with the app secret. The token-pay
 * fields are set after signing, so the sign does not cover them.
 */
public class PreOrderRequest extends ParamsRequest {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getPath() {
		return "preorder";
	}

	public void setPhoneNumber(String v) {
		put("phoneNumber", v);
	}

	/**
	 * Flags such as isCpDeal, partPay and isCard are ints and are sent as decimal text, so 1
	 * becomes "1".
	 */
	public void setIsCpDeal(int v) {
		put("isCpDeal", v);
	}

	public void setAppId(String v) {
		put("appId", v);
	}

	public void setRequestTime(String v) {
		put("requestTime", v);
	}

	public void setCountry(String v) {
		put("country", v);
	}

	public void setOrderId(String v) {
		put("orderId", v);
	}

	public void setCpOrderTime(String v) {
		put("cpOrderTime", v);
	}

	public void setCpUserId(String v) {
		put("cpUserId", v);
	}

	public void setCurrency(String v) {
		put("currency", v);
	}

	public void setPayMode(int v) {
		put("payMode", v);
	}

	public void setPartPay(int v) {
		put("partPay", v);
	}

	public void setProductName(String v) {
		put("productName", v);
	}

	/**
	 * put uses String.valueOf on the double, so 9.99 is sent as "9.99" but 10 is sent as "10.0".
	 */
	public void setAmount(double v) {
		put("amount", v);
	}

	public void setPlatform(String v) {
		put("platform", v);
	}

	public void setSdkVersion(String v) {
		put("sdkVersion", v);
	}

	public void setLanguage(String v) {
		put("language", v);
	}

	public void setTimeZone(String v) {
		put("timeZone", v);
	}

	public void setMccMnc(String v) {
		put("mccMnc", v);
	}

	public void setDeviceInfo(String v) {
		put("deviceInfo", v);
	}

	public void setProductDetail(String v) {
		put("productDetail", v);
	}

	public void setIsCard(int v) {
		put("isCard", v);
	}

	public void setTokenSetId(int v) {
		put("tokenSetId", v);
	}

	public void setCyToken(int v) {
		put("cyToken", v);
	}

	/**
	 * Calling a setter again replaces its value but keeps the parameter in its first place,
	 * because a LinkedHashMap keeps first-insertion order.
	 */
	public void setTokenPay(int v) {
		put("tokenPay", v);
	}
}
