/*
 * Static helpers that read device, SIM, locale and time zone values for requests, plus an MD5 hex
 * digest used for signing. Telephony lookups fall back to an empty string or a given default when
 * the service is absent. The guarded lookups also fall back when the call throws a runtime
 * exception, such as one for a missing permission.
 */
package com.prinevia.paysdk.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prinevia.sdk.ResUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device, SIM and locale facts for requests, and the MD5 used to sign them.
 */
public class Utils {

	/** The app key (string resource cypaysdk_app_key), else the package name. */
	public static String getAppId(Context context) {
		int id = ResUtils.getStringId(context, "cypaysdk_app_key");
		// An id of 0 is taken to mean the resource does not exist, and the package name is used
		// instead.
		return id == 0 ? context.getPackageName() : context.getString(id);
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static boolean isSimCardAvailable(Context context) {
		TelephonyManager tm = telephony(context);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/** The SIM's country code in capitals, or defaultIso when the SIM tells none. */
	public static String getCountryIso(Context context, String defaultIso) {
		TelephonyManager tm = telephony(context);
		String iso = tm == null ? null : tm.getSimCountryIso();
		// "fr" becomes "FR"; a null or empty value falls back to defaultIso.
		return TextUtils.isEmpty(iso) ? defaultIso : iso.toUpperCase(Locale.US);
	}

	public static String getMCCMNC(Context context) {
		TelephonyManager tm = telephony(context);
		// getSimOperator gives the SIM's MCC and MNC digits run together, which callers such as
		// FortumoActivity split. Without a telephony service the result is an empty string.
		return tm == null ? "" : tm.getSimOperator();
	}

	public static String getPhoneNumber(Context context) {
		try {
			// A missing service raises a NullPointerException and a denied permission a
			// SecurityException. Both are runtime exceptions, so either one gives an empty string.
			return telephony(context).getLine1Number();
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static String getIMEI(Context context) {
		try {
			return telephony(context).getDeviceId();
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean isClassAvailable(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** Lowercase hex MD5 of the UTF-8 bytes. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Padding to 32 hex digits keeps the leading zeros that BigInteger drops, so a digest
			// whose first byte is 0x0f still gives 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// MD5 and UTF-8 are available on every Java platform, so this only rethrows checked
			// exceptions as unchecked ones.
			throw new IllegalStateException(e);
		}
	}
}
