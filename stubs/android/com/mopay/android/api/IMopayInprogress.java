// Stand-in for the Mopay billing SDK (outside library): the pending-purchase report.
package com.mopay.android.api;

public interface IMopayInprogress {
	String getInappPurchaseId();
	String getMyId();
	String getExternalUid();
	String getProductname();
	String getServicename();
	Long getReportingId();
}
