// Stand-in for the Mopay billing SDK (outside library): a purchase's status.
package com.mopay.android.api.impl;

public enum MopayStatus {
	SUCCESS, ERROR
}
