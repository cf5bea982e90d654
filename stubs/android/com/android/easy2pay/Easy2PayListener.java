// Stand-in for the Easy2Pay billing SDK (outside library): its callbacks.
package com.android.easy2pay;

public interface Easy2PayListener {
	void onError(String ptxId, String userId, String txId, int code, String message);

	void onEvent(String ptxId, String userId, String txId, int code, String message);

	void onPurchaseResult(String ptxId, String userId, String txId, String rc, int statusCode, String statusMsg);
}
