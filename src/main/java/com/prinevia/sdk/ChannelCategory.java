/*
 * Wraps one category object of the pre-order JSON. At construction it turns each entry of the
 * "channels" array into a ChannelInfo, keeping their order; a missing array gives an empty list.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of channels in the pre-order; the dialog shows the channels of type 2.
 */
public class ChannelCategory extends JsonBean {

	private static final long serialVersionUID = 1L;

	private final ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();

	ChannelCategory(JSONObject object) {
		super(object);
		JSONArray list = json().optJSONArray("channels");
		for (int i = 0; list != null && i < list.length(); i++) {
			channels.add(new ChannelInfo(list.optJSONObject(i)));
		}
	}

	public int getType() {
		return integer("type");
	}

	public String getDescription() {
		return str("description");
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ChannelInfo> getChannels() {
		return channels;
	}
}
