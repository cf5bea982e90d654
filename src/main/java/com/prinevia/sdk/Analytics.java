package com.prinevia.sdk;

import com.prinevia.paysdk.utils.DebugUtils;

/**
 * Sends analytics events, tagged with the payment's session id, country and trade number, to the
 * payment server off the main thread.
 */
public class Analytics {

	private static final String TAG = Analytics.class.getName();
	private static Analytics instance;

	/** The id of the current payment, new for each start. */
	public static String sessionId;
	public String country;
	public String tradeNo;

	public synchronized static Analytics getInstance() {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	public void reset() {
		sessionId = null;
		country = null;
		tradeNo = null;
	}

	public void track(TrackEvent e) {
		e.put("sessionId", sessionId);
		e.put("country", country);
		e.put("tradeNo", tradeNo);
		final String url = e.toUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpHelper.getInstance().get(url);
				} catch (Exception ex) {
					DebugUtils.v(TAG, "track failed: " + ex);
				}
			}
		}).start();
	}
}
