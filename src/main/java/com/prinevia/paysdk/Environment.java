package com.prinevia.paysdk;

/**
 * The payment server that requests go to.
 */
public enum Environment {
	LIVE("http://pay.example/api/");

	private final String serverUrl;

	Environment(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
