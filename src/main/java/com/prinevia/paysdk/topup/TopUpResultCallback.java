/*
 * Receives the end of a top-up: one method gets the paid result and the other the error code.
 */
package com.prinevia.paysdk.topup;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;

/**
 * Receives the outcome of PrineVia.topUp.
 */
public interface TopUpResultCallback {

	void onTopUpSuccess(PaymentResult result);

	void onTopUpFailed(PaymentErrorCode errorCode);
}
