package com.prinevia.errorcode;

import com.prinevia.sdk.ErrorMessages;

/**
 * Error code
 */
public enum PaymentErrorCode {
	// User Cancelled the payment.
	USER_CANCELED,
	OFFER_WALL_PAYMENT,
	PRE_PLACE_ORDER_FAILED,
	PAYMENT_FAILED,
	PAYMENT_SERVER_ERROR,
	PAYMENT_UNCONSUMED,
	// Invalid order will cause this error.
	CHECK_ORDER_FAILED,
	// Internet connection error.
	CONNECTION_ERROR;
	private ErrorMessages error;

	public PaymentErrorCode setIERR(ErrorMessages error) {
		this.error = error;
		return this;
	}

	public ErrorMessages getIERR() {
		return error;
	}

}
