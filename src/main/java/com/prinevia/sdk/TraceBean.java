package com.prinevia.sdk;

/**
 * A request that starts a payment on a channel ("trace"); the server answers a TraceResult.
 */
public class TraceBean extends ParamsRequest {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getPath() {
		return "trace";
	}
}
