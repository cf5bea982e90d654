package com.prinevia.sdk;

/**
 * The names of the values an analytics event carries.
 */
public enum TrackKey {
	IERR("ierr"), ExtraMsg("extraMsg"), ExceptionMsg("exceptionMsg"), SerialNumber("serialNumber"), ChannelType(
			"channelType");

	private final String key;

	TrackKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
