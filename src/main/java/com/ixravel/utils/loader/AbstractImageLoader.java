/*
 * Shows bitmaps in ImageViews without blocking the main thread. DisplayImage records the url each
 * view wants and shows a MemCache hit at once; on a miss it queues a PhotosLoader, which calls
 * getBitmap, caches the result and posts a BitmapDisplayer to the main thread. getBitmap returns
 * null here, so subclasses supply the actual loading by overriding it. Every stage checks the
 * view's latest url, so a view reused for another url is not given an older image. getInstance
 * hands out one shared instance until shutDown drops it.
 */
package com.ixravel.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ixravel.utils.MemCache;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AbstractImageLoader {

    private Handler handler;
    private ExecutorService executorService;
    /**
     * Latest url requested for each view. Weak keys let views that are no longer referenced drop
     * out, and the synchronized wrapper lets pool threads read it while the main thread writes.
     */
    private Map<ImageView, String> imageViews;
    private static AbstractImageLoader loader = null;
    /**
     * Static, so each construction overwrites it with a third of the screen width in pixels, e.g.
     * 360 on a 1080-pixel-wide display.
     */
    public static int maxWidth;

    public static AbstractImageLoader getInstance(Context context) {
	if (loader == null)
	    loader = new AbstractImageLoader(context);
	return loader;
    }

    public AbstractImageLoader(Context context) {
	super();
	maxWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
	executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	handler = new Handler(Looper.getMainLooper());
	imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    }

    public void DisplayImage(String url, ImageView imageView) {
	// -1 means no placeholder: on a miss the view is cleared until the load finishes.
	DisplayImage(url, imageView, -1);
    }

    public void DisplayImage(String url, ImageView imageView, Drawable placeholder) {
	// The url must be recorded before queuing; otherwise the worker's reuse check finds no entry
	// and drops the load.
	imageViews.put(imageView, url);
	Bitmap bitmap = MemCache.get(url);
	if (bitmap != null) {
	    imageView.setScaleType(ScaleType.CENTER_CROP);
	    imageView.setImageBitmap(bitmap);
	} else {
	    // Passing -1 means a failed load leaves the given placeholder in place rather than
	    // replacing it.
	    queuePhoto(url, imageView, -1);
	    if (placeholder != null) {
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		imageView.setImageDrawable(placeholder);
	    }
	}
    }

    public void DisplayImage(String url, ImageView imageView, int placeholder_stub) {
	imageViews.put(imageView, url);
	Bitmap bitmap = MemCache.get(url);
	if (bitmap != null) {
	    imageView.setScaleType(ScaleType.CENTER_CROP);
	    imageView.setImageBitmap(bitmap);
	} else {
	    queuePhoto(url, imageView, placeholder_stub);
	    if (placeholder_stub > -1) {
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		imageView.setImageResource(placeholder_stub);
	    } else
		imageView.setImageDrawable(null);
	}
    }

    private void queuePhoto(String url, ImageView imageView, int placeholder_stub) {
	PhotoToLoad p = new PhotoToLoad(url, imageView, placeholder_stub);
	executorService.execute(new PhotosLoader(p));
    }

    protected Bitmap getBitmap(String url) {
	return null;
    }

    /**
     * True when the view now wants a different url or has no entry, meaning this load is out of
     * date.
     */
    private boolean imageViewReused(PhotoToLoad photoToLoad) {
	String tag = imageViews.get(photoToLoad.imageView);
	return tag == null || !tag.equals(photoToLoad.url);
    }

    private class PhotosLoader implements Runnable {

	PhotoToLoad photoToLoad;

	PhotosLoader(PhotoToLoad photoToLoad) {
	    this.photoToLoad = photoToLoad;
	}

	@Override
	public void run() {
	    try {
		if (imageViewReused(photoToLoad))
		    return;
		Bitmap bmp = getBitmap(photoToLoad.url);
		if (bmp != null)
		    MemCache.put(photoToLoad.url, bmp);
		if (imageViewReused(photoToLoad))
		    return;
		BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
		handler.post(bd);
	    } catch (Throwable th) {
		th.printStackTrace();
	    }
	}
    }

    private class BitmapDisplayer implements Runnable {

	Drawable bitmap;
	PhotoToLoad photoToLoad;
	TransitionDrawable td;

	BitmapDisplayer(Bitmap bitmap, PhotoToLoad photoToLoad) {
	    this.bitmap = bitmap == null ? null : new BitmapDrawable(photoToLoad.imageView.getResources(), bitmap);
	    // Fades from a ColorDrawable of color 0, fully transparent in ARGB, to the bitmap; run
	    // starts the 200 ms transition.
	    td = this.bitmap == null ? null : new TransitionDrawable(new Drawable[] { new ColorDrawable(0), this.bitmap });
	    this.photoToLoad = photoToLoad;
	}

	public void run() {
	    if (imageViewReused(photoToLoad))
		return;
	    if (bitmap != null) {
		photoToLoad.imageView.setScaleType(ScaleType.CENTER_CROP);
		photoToLoad.imageView.setImageDrawable(td);
		td.startTransition(200);
	    } else {
		if (photoToLoad.placeholder_stub > -1) {
		    photoToLoad.imageView.setScaleType(ScaleType.CENTER_INSIDE);
		    photoToLoad.imageView.setImageResource(photoToLoad.placeholder_stub);
		}
	    }
	}
    }

    private class PhotoToLoad {
	public String url;
	ImageView imageView;
	int placeholder_stub;

	PhotoToLoad(String u, ImageView i, int placeholder_stub) {
	    url = u;
	    imageView = i;
	    this.placeholder_stub = placeholder_stub;
	}
    }

    public void clearCache() {
	MemCache.clear();
    }

    public void delete(String url) {
	MemCache.remove(url);
    }

    /**
     * Interrupts running loads, drops queued ones and clears the singleton, so the next
     * getInstance builds a fresh loader with a new pool.
     */
    public void shutDown() {
	executorService.shutdownNow();
	loader = null;
    }

}
