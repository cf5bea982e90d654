/*
 * Answers network questions from the active network reported by ConnectivityManager. With no
 * service or no active network, both checks return false.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, and whether through Wi-Fi.
 */
public class Connectivity {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only the network type is checked, so a Wi-Fi network that is not yet connected still
		// counts.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
