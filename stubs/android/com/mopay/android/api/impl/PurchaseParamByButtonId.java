// Stand-in for the Mopay billing SDK (outside library): the parameters of a button-id purchase.
package com.mopay.android.api.impl;

public enum PurchaseParamByButtonId {
	APPSECRET, COUNTRY, BUTTON_ID, PAYMENT_MODE, PRODUCT_NAME, SERVICE_NAME, MYID
}
