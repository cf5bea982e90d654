package com.prinevia.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel icons bundled as drawables, by icon file name and by channel id.
 */
public class IconMap {

	public static final Map<String, String> iconByFileName = new HashMap<String, String>();
	public static final Map<String, String> iconByChannelId = new HashMap<String, String>();

	static {
		String[][] icons = { { "40", "12call" }, { "41", "truemoney" }, { "42", "molpoint" }, { "43", "zest" },
				{ "46", "carrier" } };
		for (String[] icon : icons) {
			iconByFileName.put(icon[1] + ".png", "com_prinevia_paysdk_icon_" + icon[1]);
			iconByChannelId.put(icon[0], "com_prinevia_paysdk_icon_" + icon[1]);
		}
	}
}
