/*
 * A process-wide least-recently-used cache of decoded book covers, keyed by book id and sized by
 * the bitmaps' bytes.
 */
package com.caltalin.core.activityshelf;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The decoded covers of the shelf, by book id, within a part of the app's memory.
 */
public class MiniBitmapCache extends LruCache<String, Bitmap> {
	/**
	 * The capacity is an eighth of the VM's heap limit in bytes, so a 256 MB limit allows 32 MB of
	 * covers.
	 */
	static MiniBitmapCache instance = new MiniBitmapCache((int) (Runtime.getRuntime().maxMemory() / 8));

	public static MiniBitmapCache getInstance() {
		return instance;
	}

	MiniBitmapCache(int bytes) {
		super(bytes);
	}

	@Override
	protected int sizeOf(String bookId, Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	public Bitmap getBitmapFromMemCache(String bookId) {
		return get(bookId);
	}

	public void addBitmapToMemoryCache(String bookId, Bitmap bitmap) {
		put(bookId, bitmap);
	}
}
