package com.prinevia.sdk;

/**
 * Internal error reasons reported with analytics events.
 */
public enum ErrorMessages {
	CONNECTION_FAILED, CHECK_ORDER_FAILED, START_MAKE_TRACE_TASK_FAILED, PREPLACEORDERTASK_FAILED
}
