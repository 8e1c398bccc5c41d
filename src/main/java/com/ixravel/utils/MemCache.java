package com.ixravel.utils;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class MemCache {
	
	private final static long maxMemory = Runtime.getRuntime().maxMemory() / 1024;

	/**
	 * The budget is one eighth of the heap limit, in KB. Example: a 256 MB limit gives 262,144 / 8
	 * = 32,768 KB.
	 */
	// A memory downscale factor to prevent OutOfMem situations on low performance devices
	private final static int memoryLimit = (int) (maxMemory / 8);

	private final static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			memoryLimit) {

		// Sizes are in KB to match the units of the limit.
		@Override
		protected int sizeOf(String key, Bitmap value) {

			// Get size of bitmap in KBytes
			return value.getByteCount() / 1024;
		}
	};

	public static Bitmap remove(String url) {
		synchronized (cache) {
			return cache.remove(url);
		}
	}

	public static void put(String url, Bitmap bitmap) {
		synchronized (cache) {
			// Null bitmaps are skipped because LruCache rejects null values.
			if (bitmap != null)
				cache.put(url, bitmap);
		}
	}

	public static Bitmap get(String url) {
		synchronized (cache) {
			if (url != null)
				return cache.get(url);
			return null;
		}
	}

	public static void clear() {
		cache.evictAll();
	}
}
