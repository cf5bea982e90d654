package com.prinevia.sdk;

import com.prinevia.errorcode.PaymentErrorCode;

/**
 * The activity that a channel reports its payment errors to.
 */
public class PaymentErrorHandler {

	public interface Listener {
		void onPaymentError(PaymentErrorCode errorCode);
	}
}
