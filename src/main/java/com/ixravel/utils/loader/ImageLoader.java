/*
 * Loads images into ImageViews on a two-thread pool with a main-thread Handler, using MemCache in
 * memory and FileCache on disk. DisplayImage records each view's latest url and shows a memory hit
 * at once. On a miss, PhotosLoader calls getBitmap, caches the result and posts BitmapDisplayer to
 * the front of the main queue. The view's url is checked before and after loading and again before
 * display, so recycled views stay correct. getBitmap reads local file urls directly; for other
 * urls it reuses a disk copy less than a day old or downloads a new one over HttpURLConnection.
 */
package com.ixravel.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ixravel.utils.MemCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private Handler handler;
    /**
     * Static, so every instance shares the same two worker threads.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(2);
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private static ImageLoader loader = null;
    private FileCache fileCache;
    private static int maxWidth;

    public static ImageLoader getInstance(Context context) {
	if (loader == null) {
	    loader = new ImageLoader(context);
	    // Set only when the singleton is first created; getBitmap passes this third of the screen
	    // width as the thumbnail width.
	    maxWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
	}
	return loader;
    }

    ImageLoader(Context context) {

	fileCache = new FileCache(context);
	handler = new Handler(Looper.getMainLooper());
    }

    void DisplayImage(String url, ImageView imageView) {
	DisplayImage(url, imageView, -1);
    }

    void DisplayImage(String url, ImageView imageView, Drawable placeholder) {
	imageViews.put(imageView, url);
	Bitmap bitmap = MemCache.get(url);
	if (bitmap != null) {
	    imageView.setScaleType(ScaleType.CENTER_CROP);
	    imageView.setImageBitmap(bitmap);
	} else {
	    // Passing -1 means a failed load keeps this placeholder, since BitmapDisplayer then sets
	    // none.
	    queuePhoto(url, imageView, -1);
	    if (placeholder != null) {
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		imageView.setImageDrawable(placeholder);
	    }
	}
    }

    private void DisplayImage(String url, ImageView imageView, int placeholder_stub) {
	// The entry must exist before queuePhoto, since the worker drops any load whose url is not the
	// view's current one.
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

    /**
     * cachedScaleType applies on a cache hit and placeholderScaleType to the placeholder. Once the
     * load finishes, BitmapDisplayer uses CENTER_CROP or CENTER_INSIDE whatever was passed here.
     */
    public void DisplayImage(String url, ImageView imageView, int placeholder_stub, ScaleType cachedScaleType, ScaleType placeholderScaleType) {
	imageViews.put(imageView, url);
	Bitmap bitmap = MemCache.get(url);
	if (bitmap != null) {
	    imageView.setImageBitmap(bitmap);
	    imageView.setScaleType(cachedScaleType);
	} else {
	    queuePhoto(url, imageView, placeholder_stub);
	    if (placeholder_stub > -1) {
		imageView.setScaleType(placeholderScaleType);
		imageView.setImageResource(placeholder_stub);
	    } else {
		imageView.setImageDrawable(null);
	    }
	}
    }

    private void queuePhoto(String url, ImageView imageView, int placeholder_stubId) {
	PhotoToLoad p = new PhotoToLoad(url, imageView, placeholder_stubId);
	executorService.execute(new PhotosLoader(p));
    }

    protected Bitmap getBitmap(String url) {
	// A file url goes straight to ThumbUtils without touching the disk cache.
	if (URLUtil.isFileUrl(Uri.parse(url).toString()))
	    return ThumbUtils.getThumbnail(url, maxWidth);
	else {
	    File f = fileCache.getFile(url);
	    // A disk copy is reused only if it is non-empty and was modified within
	    // INVALIDATE_DISK_CACHE_DURATION, 86,400,000 ms. A copy saved 25 hours ago falls through
	    // to a new download, and so does one that fails to decode.
	    if (f != null && f.exists() && f.length() > 0 && f.lastModified() + INVALIDATE_DISK_CACHE_DURATION > System.currentTimeMillis()) {
		Bitmap b = ThumbUtils.getThumbnail(f.getAbsolutePath(), maxWidth);
		if (b != null)
		    return b;
	    }
	    try {
		URL imageUrl = new URL(url);
		Log.i("ImageLoader", url);
		HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setInstanceFollowRedirects(true);
		// getInputStream throws for error responses, so the catch handles HTTP failures as well as
		// network ones.
		InputStream is = conn.getInputStream();
		// Writes the raw response to the hash-named cache file, then decodes from that file.
		OutputStream os = new FileOutputStream(f);
		CopyStream(is, os);
		os.close();
		conn.disconnect();
		return ThumbUtils.getThumbnail(f.getAbsolutePath(), maxWidth);
	    } catch (Throwable ex) {
		ex.printStackTrace();
		// a part of a download is not kept as if it were the image
		if (f != null) f.delete();
		if (ex instanceof OutOfMemoryError)
		    MemCache.clear();
		return null;
	    }
	}
    }
    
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
		// postAtFrontOfQueue runs the display ahead of messages already waiting on the main
		// thread.
		handler.postAtFrontOfQueue(bd);
	    } catch (Throwable th) {
		th.printStackTrace();
	    }
	}
    }

    private class BitmapDisplayer implements Runnable {

	Bitmap bitmap;
	PhotoToLoad photoToLoad;

	BitmapDisplayer(Bitmap bitmap, PhotoToLoad photoToLoad) {
	    this.bitmap = bitmap;
	    this.photoToLoad = photoToLoad;
	}

	public void run() {
	    if (imageViewReused(photoToLoad))
		return;
	    if (bitmap != null) {
		photoToLoad.imageView.setScaleType(ScaleType.CENTER_CROP);
		// Unlike AbstractImageLoader, the bitmap is set directly with no fade.
		photoToLoad.imageView.setImageBitmap(bitmap);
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
	// Empties both levels, so later requests download again.
	fileCache.clear();
    }

    public void delete(String url) {
	MemCache.remove(url);
	// The disk entry is found through the same url hash that getBitmap uses.
	fileCache.delete(url);
    }

    /**
     * Read and write errors go to the caller, which drops the partial file. Neither stream is
     * closed here.
     */
    private static void CopyStream(InputStream is, OutputStream os) throws IOException {
	final int buffer_size = 1024;
	byte[] bytes = new byte[buffer_size];
	while (true) {
	    int count = is.read(bytes, 0, buffer_size);
	    if (count == -1)
		break;
	    os.write(bytes, 0, count);
	}
    }

    // Invalidate cache after 24 hours
    private static final int INVALIDATE_DISK_CACHE_DURATION = 24 * 60 * 60 * 1000;

}
