/*
 * Loads drawable resources through AbstractImageLoader, using the decimal resource id as the cache
 * key and parsing it back in getBitmap.
 */
package com.ixravel.utils.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

class ResourceImageLoader extends AbstractImageLoader {

    private static ResourceImageLoader loader = null;

    public static ResourceImageLoader getInstance(Context context) {
        if (loader == null)
            loader = new ResourceImageLoader(context);
        return loader;
    }
    
    private ResourceImageLoader(Context context) {
	super(context);
	resources = context.getResources();
    }

    private Resources resources;

    public void DisplayImage(int resourceId, ImageView imageView) {
	DisplayImage(String.valueOf(resourceId), imageView);
    }

    @Override
    protected Bitmap getBitmap(String url) {
	// The cast requires a bitmap-backed drawable. Any other type throws, which PhotosLoader
	// catches, leaving the view cleared.
	BitmapDrawable bitmapDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(resources, Integer.parseInt(url),null);
	return bitmapDrawable.getBitmap();
    }

}
