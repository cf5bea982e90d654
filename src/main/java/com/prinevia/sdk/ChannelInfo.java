package com.prinevia.sdk;

import org.json.JSONObject;

/**
 * A payment channel as the pre-order lists it. getChannelId() is the channel kind (e.g. "40");
 * getId() the channel's own id, the one remembered as the last channel; getParams() is the JSON
 * text of the channel's settings.
 */
public class ChannelInfo extends JsonBean {

	private static final long serialVersionUID = 1L;

	private String source;

	ChannelInfo(JSONObject object) {
		super(object);
	}

	public String getId() {
		return str("id");
	}

	public String getChannelId() {
		return str("channelId");
	}

	public String getChannelCode() {
		return str("channelCode");
	}

	public String getChannelName() {
		return str("channelName");
	}

	public String getName() {
		return str("name");
	}

	public int getPayType() {
		return integer("payType");
	}

	public int getStatus() {
		return integer("status");
	}

	public String getIconUrl() {
		return str("iconUrl");
	}

	public String getLoadingMessage() {
		return str("loadingMessage");
	}

	public String getAppSecret() {
		return str("appSecret");
	}

	public String getButtonId() {
		return str("buttonId");
	}

	public String getMerchantId() {
		return str("merchantId");
	}

	public String getVerifyUrl() {
		return str("verifyUrl");
	}

	public String getBackUrl() {
		return str("backUrl");
	}

	public String getParams() {
		return str("params");
	}

	/** How the channel was chosen: "user_click", "easy_pay" or "top_up". */
	public void setSource(String source) {
		this.source = source;
	}
}
