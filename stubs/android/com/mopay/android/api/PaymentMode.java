// Stand-in for the Mopay billing SDK (outside library): how a purchase may be paid.
package com.mopay.android.api;

public enum PaymentMode {
	ONLINE_ONLY
}
