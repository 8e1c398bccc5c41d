/*
 * Shows a looping slideshow of image files by cycling a ViewFlipper over a fixed ring of ImageView
 * slots. setFilePaths rotates the list to the chosen start, then fills each slot in turn on a
 * single background thread, waiting for each load. start then flips through the slots on a timer.
 * Whenever a slide's out-animation ends, the next file is decoded into the next slot of the ring,
 * so the slot just hidden is refilled before it comes round again. A file counter and a slot
 * counter advance together on the loader thread, and each change to an ImageView is posted to the
 * main thread.
 */
package com.ixravel.util.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SlideshowView extends FrameLayout {

    /**
     * Number of ImageView slots in the flipper, and also how many files setFilePaths loads before
     * the show starts.
     */
    private final int numChild = 4;
    private ViewFlipper flipper;
    /**
     * A single loader thread, so decodes run one at a time in the order they were queued, and the
     * two counters below advance in step.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ArrayList<String> filepaths;
    /**
     * Position in filepaths of the last file loaded; it is -1 after setFilePaths, so the first
     * load takes index 0.
     */
    private int currentIndex;
    /**
     * Slot of the flipper that received the last load, running 0 to numChild-1; it is reset to -1
     * together with currentIndex.
     */
    private int currentViewIndex;
    private int displayPixelsWidth;
    private int displayPixelsHeight;
    /**
     * Bound to the main looper, so the loader thread can hand view updates to the main thread.
     */
    private Handler handler;
    private static final int MAX_PIXELS_NORMAL = 1280*1280;
    private static final int MAX_PIXELS_LOW = 640*1024;
    /**
     * Static, so every instance shares it; retrieveBitmap sets it only for the span of its
     * half-size retry after running out of memory.
     */
    private static boolean isLowMem;

    public interface OnPreparedListener{
        void onPrepared();
    }

    public SlideshowView(Context context) {
        super(context);
        init();
        // The screen size in pixels is the decode target used by retrieveBitmap, halved in
        // low-memory mode.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        displayPixelsWidth = displayMetrics.widthPixels;
        displayPixelsHeight = displayMetrics.heightPixels;
    }

    public SlideshowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        displayPixelsWidth = displayMetrics.widthPixels;
        displayPixelsHeight = displayMetrics.heightPixels;
    }

    /**
     * Builds the flipper with numChild empty slots and makes it this view's only child; the zoom
     * transition is the default until another setAnimation method is called.
     */
    public void init() {
        handler = new Handler(Looper.getMainLooper());

        flipper = new ViewFlipper(getContext());
        flipper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for(int i=0; i<numChild; i++){
            flipper.addView(newImageView(i));
        }
        // The first child is shown without an in-animation, and flipping waits for start() instead
        // of beginning when the view is attached.
        flipper.setAnimateFirstView(false);
        flipper.setAutoStart(false);
        flipper.setVisibility(INVISIBLE);

        // init is public, so clearing first keeps a second call from stacking another flipper.
        removeAllViews();
        addView(flipper);

        setAnimationZoom();
    }


    /**
     * Time each slide stays on screen before the next flip; every transition defined below lasts
     * 500 ms.
     */
    public void setSlideshowDuration(int millis) {
        flipper.setFlipInterval(millis);
    }


    /**
     * Slides enter from one side and leave on the other, using the platform's stock slide
     * animations.
     */
    public void setAnimationSlide() {
        Animation animation = AnimationUtils.makeInAnimation(getContext(), false);
        flipper.setInAnimation(animation);
        animation = AnimationUtils.makeOutAnimation(getContext(), false);
        flipper.setOutAnimation(animation);
        setAnimationListener();
    }


    public void setAnimationZoom() {
        // The incoming slide grows from half to full size about its centre while fading in, and
        // the outgoing one does the reverse, both over 500 ms; the true flag makes each set share
        // one interpolator.
        AnimationSet animation = new AnimationSet(true);
        ScaleAnimation scaleAnim = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                                                      ScaleAnimation.RELATIVE_TO_SELF, .5f,
                                                      ScaleAnimation.RELATIVE_TO_SELF, .5f);
        scaleAnim.setDuration(500);
        animation.addAnimation(scaleAnim);
        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setDuration(500);
        animation.addAnimation(alphaAnim);
        flipper.setInAnimation(animation);
        animation = new AnimationSet(true);
        scaleAnim = new ScaleAnimation(1, 0.5f, 1, 0.5f,
                                       ScaleAnimation.RELATIVE_TO_SELF, .5f,
                                       ScaleAnimation.RELATIVE_TO_SELF, .5f);
        scaleAnim.setDuration(500);
        animation.addAnimation(scaleAnim);
        alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(500);
        animation.addAnimation(alphaAnim);
        flipper.setOutAnimation(animation);
        setAnimationListener();
    }


    /**
     * Plain 500 ms cross-fade between slides.
     */
    public void setAnimationFade() {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);
        flipper.setInAnimation(animation);
        animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        flipper.setOutAnimation(animation);
        setAnimationListener();
    }


    /**
     * Ties loading to the end of each out-animation. Each setAnimation method calls this because
     * it installs a fresh out-animation; without the listener no more files would load, and the
     * show would keep cycling the numChild images already loaded.
     */
    private void setAnimationListener() {
        flipper.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.i("Slideshow", "loading next bitmap on animation end");
                // Example: after the initial loads the slot counter is at 3, so when the flip from
                // slot 0 to slot 1 finishes, the fifth file goes into slot 0, three flips before
                // that slot is shown again.
                executor.execute(loadNextBitmap);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    /**
     * FIT_CENTER scales the whole image to fit inside the slot while keeping its aspect ratio.
     */
    private ImageView newImageView(int id) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }


    /**
     * Blocks the caller until all numChild slots are loaded, because each get() waits for its
     * task; an interrupt or a failed task is thrown to the caller. The bitmaps reach the views
     * only when the main thread runs the posted updates.
     */
    public void setFilePaths(ArrayList<String> filepaths, int startIndex) throws InterruptedException, ExecutionException {
        this.filepaths = filepaths;
        // Example: paths A, B, C, D, E with startIndex 2 become C, D, E, A, B.
        if (startIndex > 0) {
            // Rotate the list so that it begins at startIndex
            ArrayList<String> paths = new ArrayList<>(filepaths.subList(startIndex, filepaths.size()));
            paths.addAll(filepaths.subList(0, startIndex));
            this.filepaths = paths;
        }
        // Both counters restart before the first load, so file 0 goes into slot 0.
        currentIndex = -1;
        currentViewIndex = -1;
        for (int i=0; i<numChild; i++) {
            Log.i("Slideshow","Caching bitmap in all the views");
            executor.submit(loadNextBitmap).get();
        }
    }


    public void start() {
        // Posted to the main thread, so it may be called from any thread. Child 0, shown first,
        // holds the first file of the rotated list; after a stop the show goes on from the slide
        // it stopped at, in step with the slots loaded since.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("Slideshow", "flipper is now running");
                flipper.setVisibility(VISIBLE);
                flipper.startFlipping();
            }
        });
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // the loading thread goes with the view
        executor.shutdownNow();
    }

    /**
     * Unlike start, this changes the flipper directly, so it has to be called on the main thread.
     */
    public void stop() {
        Log.i("Slideshow", "flipper is now stopping");
        flipper.stopFlipping();
        flipper.setVisibility(INVISIBLE);
    }


    /**
     * Returns the path tagged onto the slot being shown; it is null if that slot's posted update
     * has not run yet.
     */
    public String getCurrentFilePath() {
        return (String) flipper.getCurrentView().getTag();
    }


    /**
     * Wraps to the front after the last path: with five paths the indices run 0 to 4 and then 0
     * again. On an empty list, get(0) throws.
     */
    private String getNextFile() {
        currentIndex++;
        if (currentIndex >= filepaths.size()) {
            currentIndex = 0;
        }
        Log.i("Slideshow", "file index:"+currentIndex);
        return filepaths.get(currentIndex);
    }


    /**
     * Same wrap over the flipper's slots, so loads land in slots 0, 1, 2, 3, 0 and so on.
     */
    private ImageView getNextView() {
        currentViewIndex++;
        if (currentViewIndex >= numChild) {
            currentViewIndex = 0;
        }
        Log.i("Slideshow", "flipper index:"+currentViewIndex);
        return (ImageView) flipper.getChildAt(currentViewIndex);
    }


    /**
     * Decodes in two passes. The first reads only the image size into opt, which sets a
     * power-of-two sample size against the screen, or half the screen in low-memory mode. The
     * second decodes at that size in RGB_565, two bytes per pixel. Any exception yields null.
     */
    public Bitmap retrieveBitmap(String filePath) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opt);
            opt.inJustDecodeBounds = false;
            if(isLowMem) {
                opt.inSampleSize = calculateInSampleSize(opt, displayPixelsWidth/2, displayPixelsHeight/2);
            } else {
                opt.inSampleSize = calculateInSampleSize(opt, displayPixelsWidth, displayPixelsHeight);
            }
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(filePath, opt);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }catch (OutOfMemoryError e){
            e.printStackTrace();
            // Retry once at half the display resolution
            if(!isLowMem) {
                // The static flag is set around the recursive call, so if the retry also runs out
                // of memory, it sees the flag already set and returns null.
                isLowMem = true;
                Bitmap bitmap = retrieveBitmap(filePath);
                isLowMem = false;
                return bitmap;
            }
            return null;
        }
    }


    /**
     * Example: a 4000x3000 image with a 540x960 target gives halves of 2000 and 1500. Since 1500 >
     * 960 and 2000 > 540, the size doubles to 2; then 1500/2 = 750 is not above 960, so 2 is
     * returned and the image decodes at 2000x1500. An image no larger than the target gets 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;

        if (rawHeight > reqHeight || rawWidth > reqWidth) {

            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {

                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Runs on the loader thread. It advances the file and slot counters and decodes away from the
     * main thread, then posts the bitmap and its path tag to the main thread together, so
     * getCurrentFilePath matches the image shown.
     */
    private Runnable loadNextBitmap = new Runnable() {
        @Override
        public void run() {
            Log.i("Slideshow", "loading next bitmap");
            final String file = getNextFile();
            final ImageView iv = getNextView();
            final Bitmap bitmap = retrieveBitmap(file);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    iv.setImageBitmap(bitmap);
                    iv.setTag(file);
                }
            });
        }
    };
}
