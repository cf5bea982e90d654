// Stand-in for the Mopay billing SDK (outside library): a purchase's parameters.
package com.mopay.android.api;

import com.mopay.android.api.impl.PurchaseParamByButtonId;

public interface IMopayPurchase {
	void putParam(PurchaseParamByButtonId key, String value);
}
