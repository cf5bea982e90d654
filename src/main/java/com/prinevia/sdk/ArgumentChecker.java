package com.prinevia.sdk;

/**
 * Refuses null arguments of the public API.
 */
public class ArgumentChecker {

	public static void checkNotNull(Object value, String name) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
	}
}
