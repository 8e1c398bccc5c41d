/*
 * Shows an album's pictures full screen, either as pages of a ViewPager or, when the slideshow
 * extra is set, through a SlideshowView. onCreate first picks the file names. It uses
 * SingleTon.filesList when a startFrom extra is given and that list exists. Otherwise it uses the
 * album folder's non-hidden files, sorted by the sortOrder extra or by the saved pictures order.
 * Both modes build full paths from directory and those names. Each page decodes its picture at
 * screen size when it is needed and turns JPEGs upright from their EXIF orientation.
 */
package com.ixravel.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalsanex.fileutils.FileUtils;
import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.objects.SingleTon;
import com.ixravel.util.ActivityLogoutNoTitle;
import com.ixravel.util.views.SlideshowView;
import com.ixravel.utils.Utils;
import com.ixravel.utils.loader.MediaFile;
import com.ixravel.utils.loader.ThumbUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The full-screen picture viewer: the album's pictures to swipe through, from "startFrom", or,
 * from slideshowIntent, the album as a slideshow. From ThumbView the list is the one it shows
 * (SingleTon.filesList), otherwise the album's files in the "sortOrder" order.
 */
public class Gallery extends ActivityLogoutNoTitle {
    private String directory;
    private String[] files;
    private SlideshowView slideshow;

    /**
     * Builds an intent that opens this activity straight into the slideshow for the folder at
     * path, starting from its first file.
     */
    public static Intent slideshowIntent(Context context, String path) {
        return new Intent(context, Gallery.class).putExtra("directory", path).putExtra("slideshow", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        directory = getIntent().getStringExtra("directory");
        // The shared list is used only together with startFrom, so the page index that is passed
        // refers to the list it came from.
        if (getIntent().hasExtra("startFrom") && SingleTon.filesList != null) {
            files = SingleTon.filesList;
        } else {
            File[] list = new File(directory).listFiles(FileUtils.Filters.nonHiddenFileFilter());
            files = FileUtils.Calculate.getNameListFromFiles(HIPEncoder.Sort.sort(list,
                    getIntent().getIntExtra("sortOrder", prefs.getPicturesSortOrder())));
        }
        // The slideshow replaces the pager entirely, and nothing below this line runs in that
        // mode.
        if (getIntent().getBooleanExtra("slideshow", false)) {
            startSlideshow();
            return;
        }
        ViewPager pager = new ViewPager(this);
        setContentView(pager);
        pager.setAdapter(new PicturesAdapter());
        // Opens on the first picture when startFrom is absent.
        pager.setCurrentItem(getIntent().getIntExtra("startFrom", 0));
    }

    private void startSlideshow() {
        slideshow = new SlideshowView(this);
        setContentView(slideshow);
        final ArrayList<String> paths = new ArrayList<>();
        for (String name : files) paths.add(new File(directory, name).getAbsolutePath());
        // An empty album shows the blank slideshow view and never starts it.
        if (paths.isEmpty()) return;
        // Paths are set and the show is started off the main thread, and any exception from them
        // is only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    slideshow.setFilePaths(paths, 0);
                    slideshow.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // slideshow is null in pager mode, so it is stopped only when a slideshow was started.
        if (slideshow != null) slideshow.stop();
    }

    /** The picture at path, fitted to the screen and turned upright by its EXIF orientation. */
    private Bitmap load(String path) {
        // The longer screen side is passed as the target size. For example, a 1080 x 2340 screen
        // gives 2340.
        int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        Bitmap bitmap = ThumbUtils.getThumbnail(path, screen);
        // The file type is judged from the name after HIPEncoder.decodeName, not from the stored
        // file name.
        MediaFile.MediaFileType type = MediaFile.getFileType(HIPEncoder.decodeName(new File(path).getName()));
        // Non-JPEG files, unknown types and failed decodes come back without any rotation.
        if (bitmap == null || type == null || type.fileType != MediaFile.FILE_TYPE_JPEG) return bitmap;
        try {
            int rotation = Utils.exifOrientationToDegrees(new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
            if (rotation == 0) return bitmap;
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // A rotating matrix makes createBitmap size the output to the turned bounds. For
            // example, a 1600 x 1200 bitmap turned 90 degrees comes out 1200 x 1600.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            // An unreadable EXIF header leaves the picture as it was decoded.
            return bitmap;
        }
    }

    private class PicturesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page decodes its bitmap only when the pager asks for that position, and
            // destroyItem removes the page's view again.
            ImageView image = new ImageView(Gallery.this);
            image.setImageBitmap(load(new File(directory, files[position]).getAbsolutePath()));
            image.setContentDescription(HIPEncoder.decodeName(files[position]));
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
