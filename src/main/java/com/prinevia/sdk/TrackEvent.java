package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One analytics event: its id and values, sent by Analytics as a GET to the server's "track".
 */
public class TrackEvent extends BaseRequest {

	private static final long serialVersionUID = 1L;

	final Map<String, String> values = new LinkedHashMap<String, String>();

	public TrackEvent(int eventId) {
		values.put("event", String.valueOf(eventId));
	}

	public void put(TrackKey key, Object value) {
		values.put(key.getKey(), String.valueOf(value));
	}

	@Override
	protected String getPath() {
		return "track";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return params;
	}
}
