// Stand-in for the Easy2Pay billing SDK (outside library). A purchase answers unpaid (onError)
// unless a test has called setNextPaid(true); then it reports a purchase result.
package com.android.easy2pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Easy2Pay {

	public enum Language {
		EN, TH
	}

	private static boolean nextPaid;
	private Easy2PayListener listener;

	/** Test hook: the next purchase succeeds. */
	public static void setNextPaid(boolean paid) {
		nextPaid = paid;
	}

	public Easy2Pay(Context context, String appId, String merchantId, int waitingTime, boolean testMode, Language language) {
	}

	public void setEasy2PayListener(Easy2PayListener listener) {
		this.listener = listener;
	}

	public void purchase(final String ptxId, final String userId, String amount) {
		final boolean paid = nextPaid;
		nextPaid = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (paid) {
					listener.onPurchaseResult(ptxId, userId, "tx-" + ptxId, "0", 200, "charged");
				} else {
					listener.onError(ptxId, userId, null, 1, "not paid");
				}
			}
		});
	}

	public void onActivityPause() {
	}

	public void onActivityResume() {
	}
}
