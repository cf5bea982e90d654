package com.prinevia.paysdk.utils;

import android.util.Log;

/**
 * The SDK's verbose log.
 */
public class DebugUtils {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
