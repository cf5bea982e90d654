/*
 * Every lookup calls Resources.getIdentifier with the host app's package name, so the resources
 * must be merged into the app under exactly these names. A name that does not exist gives 0
 * instead of throwing.
 */
package com.prinevia.sdk;

import android.content.Context;

/**
 * Looks up the app's resources by name, as the SDK ships without an R class of its own.
 */
public class ResUtils {

	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	/**
	 * With an unknown name the id is 0, and Context.getString(0) throws
	 * Resources.NotFoundException.
	 */
	public static String getString(Context context, String name) {
		return context.getString(getStringId(context, name));
	}

	public static int getDimenId(Context context, String name) {
		return getIdentifier(context, name, "dimen");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static int getAnimId(Context context, String name) {
		return getIdentifier(context, name, "anim");
	}
}
