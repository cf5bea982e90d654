package com.prinevia.sdk;

/**
 * A failed server request: the kind of failure and the server's or the client's message.
 */
public class PaymentException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ErrorType {
		NETWORK_ERROR, SERVER_ERROR
	}

	private final ErrorType errorType;

	public PaymentException(ErrorType errorType) {
		this(errorType, errorType.name());
	}

	public PaymentException(ErrorType errorType, String message) {
		super(message);
		this.errorType = errorType;
	}

	public ErrorType getErrorType() {
		return errorType;
	}
}
