package com.prinevia.sdk;

/**
 * One analytics event: its id and values, sent by Analytics as a GET to the server's "track".
 */
public class TrackEvent extends ParamsRequest {

	private static final long serialVersionUID = 1L;

	public TrackEvent(int eventId) {
		put("event", eventId);
	}

	public void put(TrackKey key, Object value) {
		put(key.getKey(), String.valueOf(value));
	}

	@Override
	protected String getPath() {
		return "track";
	}
}
