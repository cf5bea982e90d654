package com.prinevia.paysdk;

/**
 * How much of an order has been paid, as the payment server reports it.
 */
public enum PaymentState {
	STATUS_PART, STATUS_FULL, STATUS_EXCESS, STATUS_PROCESSING, STATUS_REFUND, STATUS_CHARGE_BACK
}
