/*
 * Loads bitmaps through ThumbUtils.getThumbnail, bounded by half the screen width, from one shared
 * instance.
 */
package com.ixravel.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;

public class ThumbnailLoader extends AbstractImageLoader {
	private static ThumbnailLoader loader;
	private int maxWidth;

	private ThumbnailLoader(Context context) {
		super(context);
		// Computed once from the first context's display metrics and not updated afterwards.
		maxWidth = context.getResources().getDisplayMetrics().widthPixels/2;
	}

	public static ThumbnailLoader getInstance(Context context) {
		if (loader == null) {
			loader = new ThumbnailLoader(context);
		}
		return loader;
	}

	@Override
	protected Bitmap getBitmap(String path) {
		return ThumbUtils.getThumbnail(path, maxWidth);
	}

}
