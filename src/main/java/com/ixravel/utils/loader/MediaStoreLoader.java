/*
 * Shows gallery thumbnails through AbstractImageLoader by packing a media id, a path and a video
 * flag into one key string. That string serves as the MemCache key and as getBitmap's input, where
 * it is split back apart.
 */
package com.ixravel.utils.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

public class MediaStoreLoader extends AbstractImageLoader {

    private static MediaStoreLoader loader = null;

    public static MediaStoreLoader getInstance(Context context) {
	if (loader == null)
	    loader = new MediaStoreLoader(context);
	return loader;
    }

    private MediaStoreLoader(Context context) {
	super(context);
	maxWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
	cr = context.getContentResolver();
    }

    private int maxWidth;
    private ContentResolver cr;
    private StringBuilder builder = new StringBuilder();

    public void DisplayImage(long fileId, boolean isVideo, int orientation, String path, ImageView imageView, Drawable placeholder) {
	builder.trimToSize();
	builder.setLength(0);
	// For example, id 42, path /sdcard/a.jpg and a photo give 42~/sdcard/a.jpg~false. A null path
	// becomes the text null, and the path must not contain ~ or the split in getBitmap misreads
	// it.
	builder.append(fileId).append("~").append(String.valueOf(path)).append("~").append(isVideo);
	DisplayImage(builder.toString(), imageView, placeholder);
    }

    @Override
    protected Bitmap getBitmap(String url) {
	String[] arr = url.split("~");
	long fileId = Long.parseLong(arr[0]);
	String filePath = arr[1];
	boolean isVideo = Boolean.parseBoolean(arr[2]);
	if (isVideo) {
	    Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, fileId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	    if (bitmap == null)
		bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND);
	    return bitmap;
	}
	Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, fileId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	// The stored micro thumbnail is kept only when it is at least a third of the screen wide;
	// otherwise the file at the path is read through ThumbUtils.
	if (bitmap != null && bitmap.getWidth() >= maxWidth)
	    return bitmap;
	return ThumbUtils.getThumbnail(filePath, maxWidth);
    }

}
