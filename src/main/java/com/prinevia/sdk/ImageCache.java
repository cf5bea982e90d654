/*
 * Keeps decoded bitmaps in a HashMap keyed by URL and mirrors each one to a file in a cache
 * folder. get checks memory first, then decodes the file if it exists and keeps the result in
 * memory, while put writes to both. Every public method is synchronized on the instance, so loader
 * threads share one map and a file write never runs alongside a read. close empties only the map,
 * so files on disk stay for a later instance.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.paysdk.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Images by URL, kept in memory and in a folder of the app's cache, written in the given format
 * and quality.
 */
public class ImageCache {

	private static final String TAG = ImageCache.class.getName();

	public static class Params {
		public File diskCacheDir;
		public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
		public int compressQuality = 100;

		public Params(Context context, String folder) {
			diskCacheDir = new File(context.getCacheDir(), folder);
		}

		/** The quality as a fraction: 0.25f is 25. */
		public void setCompressQuality(float quality) {
			// Math.round turns 0.999f into 100 and 0.994f into 99; the value is not clamped to
			// 0..100.
			compressQuality = Math.round(quality * 100);
		}
	}

	private final Params params;
	private final Map<String, Bitmap> memory = new HashMap<String, Bitmap>();

	public ImageCache(Params params) {
		this.params = params;
		// The result of mkdirs is not checked, so a folder that cannot be made shows up later as
		// an IOException logged by put.
		params.diskCacheDir.mkdirs();
	}

	private File file(String url) {
		// The file name is Utils.md5 of the URL, so the same URL finds the same file in every
		// instance.
		return new File(params.diskCacheDir, Utils.md5(url));
	}

	public synchronized Bitmap get(String url) {
		Bitmap bitmap = memory.get(url);
		if (bitmap == null) {
			File file = file(url);
			bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
			if (bitmap != null) {
				memory.put(url, bitmap);
			}
		}
		return bitmap;
	}

	public synchronized void put(String url, Bitmap bitmap) {
		memory.put(url, bitmap);
		try {
			OutputStream out = new FileOutputStream(file(url));
			bitmap.compress(params.compressFormat, params.compressQuality, out);
			out.close();
		} catch (IOException e) {
			DebugUtils.v(TAG, "cannot write " + url + ": " + e);
		}
	}

	public synchronized void close() {
		memory.clear();
	}
}
