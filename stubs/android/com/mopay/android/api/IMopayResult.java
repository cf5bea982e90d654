// Stand-in for the Mopay billing SDK (outside library): the result of a purchase.
package com.mopay.android.api;

import com.mopay.android.api.impl.MopayStatus;
import com.mopay.android.rt.impl.broadcast.PSMSType;

public interface IMopayResult {
	MopayStatus getStatus();
	String getInappPurchaseId();
	boolean isConfirmed();
	PSMSType getBilling();
	String getCurrency();
	double getAmount();
	String getCountry();
	String getMsisdn();
	String getMyId();
	long getErrorCode();
	String getErrorMessage();
	int getErrorDetail();
}
