package com.prinevia.sdk;

import android.content.Context;

/**
 * Whether a payment flow of the SDK is running.
 */
public class SdkState {

	private static SdkState instance;
	private volatile boolean active;

	public synchronized static SdkState getInstance() {
		if (instance == null) {
			instance = new SdkState();
		}
		return instance;
	}

	public void setActive(Context context, boolean active) {
		this.active = active;
	}
}
