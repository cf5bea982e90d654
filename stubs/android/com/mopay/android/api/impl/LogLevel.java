// Stand-in for the Mopay billing SDK (outside library): its log level (ignored).
package com.mopay.android.api.impl;

public class LogLevel {
	public static void setLevel(int level) {
	}
}
