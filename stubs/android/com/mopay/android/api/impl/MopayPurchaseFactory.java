// Stand-in for the Mopay billing SDK (outside library): makes purchases (their parameters are not read).
package com.mopay.android.api.impl;

import com.mopay.android.api.IMopayPurchase;

public class MopayPurchaseFactory {
	public static IMopayPurchase createForButtonId() {
		return new IMopayPurchase() {
			public void putParam(PurchaseParamByButtonId key, String value) {
			}
		};
	}
}
