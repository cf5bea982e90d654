/*
 * Each loadImage call starts its own AsyncTask on the shared thread pool. The background step
 * waits on pauseLock while paused, tries the cache, or else downloads through HttpHelper, scales
 * wide images down and stores them, and the UI step sets the bitmap and may fade it in. setPaused
 * and close share pauseLock: close lifts the pause so waiting tasks wake, and the volatile closed
 * flag then stops downloads and view updates. Without initCache, cache stays null and every load
 * downloads again.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.prinevia.paysdk.utils.DebugUtils;

/**
 * Loads images from their URL off the main thread into ImageViews, scaled down to the given
 * width and kept in an ImageCache. While paused, loads wait.
 */
public class ImageLoader {

	private static final String TAG = ImageLoader.class.getName();

	private final int imageSize;
	private final Object pauseLock = new Object();
	private ImageCache cache;
	private boolean fadeIn = true;
	private boolean paused;
	private volatile boolean closed;

	public ImageLoader(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	public void initCache(FragmentManager fragmentManager, ImageCache.Params params) {
		cache = new ImageCache(params);
	}

	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	public void setPaused(boolean paused) {
		synchronized (pauseLock) {
			this.paused = paused;
			// notifyAll wakes every task waiting in doInBackground, so each one checks paused and
			// closed again.
			pauseLock.notifyAll();
		}
	}

	public void close() {
		closed = true;
		setPaused(false);
		if (cache != null) {
			cache.close();
		}
	}

	public void loadImage(final String url, final ImageView view) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... none) {
				try {
					synchronized (pauseLock) {
						// A while loop rather than an if re-checks both flags after each wakeup,
						// including the one close causes through setPaused(false).
						while (paused && !closed) {
							pauseLock.wait();
						}
					}
					Bitmap bitmap = closed || cache == null ? null : cache.get(url);
					if (bitmap == null && !closed) {
						byte[] data = HttpHelper.getInstance().download(url);
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bitmap != null && bitmap.getWidth() > imageSize) {
							// The height keeps the aspect ratio with integer division: 800×600
							// with imageSize 400 gives 400×300, and 1000×333 gives 400×133.
							bitmap = Bitmap.createScaledBitmap(bitmap, imageSize,
									bitmap.getHeight() * imageSize / bitmap.getWidth(), true);
						}
						if (bitmap != null && cache != null) {
							cache.put(url, bitmap);
						}
					}
					return bitmap;
				} catch (Exception e) {
					DebugUtils.v(TAG, "cannot load " + url + ": " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null || closed) {
					return;
				}
				view.setImageBitmap(bitmap);
				if (fadeIn) {
					AlphaAnimation fade = new AlphaAnimation(0f, 1f);
					fade.setDuration(200);
					view.startAnimation(fade);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
