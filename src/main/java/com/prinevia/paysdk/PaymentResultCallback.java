package com.prinevia.paysdk;

import com.prinevia.errorcode.PaymentErrorCode;

/**
 * The caller's callback for the end of a payment.
 */
public interface PaymentResultCallback {

	void onPaymentSuccess(PaymentResult result);

	void onPaymentFailed(PaymentErrorCode errorCode);
}
