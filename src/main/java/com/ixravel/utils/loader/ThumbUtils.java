/*
 * Decodes image files into reduced bitmaps and writes smaller JPEG copies of them. Every decoder
 * makes two BitmapFactory passes with one Options object: a bounds-only pass that reads the stored
 * size, then a real decode whose power-of-two sample size comes from calculateInSampleSize.
 * minifyImage and saveBitmap add a type check on the decoded file name, EXIF rotation for JPEGs
 * and a JPEG write, and minifyImage also scales to a pixel budget.
 */
package com.ixravel.utils.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbUtils {

    /**
     * Aims at a maxWidth square while keeping the aspect ratio, but power-of-two sampling can
     * leave the bitmap up to about twice that size. A 4000x3000 file with maxWidth 540 gets scale
     * 0.135, a target of about 540x405, sample size 4 and a 1000x750 result.
     */
    public static Bitmap getThumbnail(String path, int maxWidth) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        opts.inJustDecodeBounds = true;

        Bitmap b = BitmapFactory.decodeFile(path, opts);

        // BitmapFactory reports an undecodable file with -1 sizes, and in bounds mode b stays
        // unused.
        if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
            return null;
        }

        float scale = Math.min((float) maxWidth / opts.outWidth,
                (float) maxWidth / opts.outHeight);
        opts.inSampleSize = calculateInSampleSize(opts,
                (int) (opts.outWidth * scale), (int) (opts.outHeight * scale));

        // Bounds mode must be cleared or the second decode returns no pixels; RGB_565 stores two
        // bytes per pixel without alpha.
        opts.inJustDecodeBounds = false;
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        b = BitmapFactory.decodeFile(path, opts);

        return b;

    }

    /**
     * Targets about maxPixels pixels, and the long division truncates. 12,000,000 pixels over a
     * 3,000,000 budget gives factor 2, so a 4000x3000 file targets 2000x1500 and decodes at sample
     * size 1. A ratio under 2 leaves the target at full size, and minifyImage scales whatever
     * remains.
     */
    private static Bitmap getBitmap(String path, long maxPixels) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        opts.inJustDecodeBounds = true;

        Bitmap b = BitmapFactory.decodeFile(path, opts);

        if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
            return null;
        }

        long pixels = opts.outHeight * opts.outWidth;

        int width = opts.outWidth;
        int height = opts.outHeight;

        if (pixels > maxPixels) {
            double factor = Math.sqrt(pixels / maxPixels);
            width = (int) (opts.outWidth / factor);
            height = (int) (opts.outHeight / factor);
        }
        opts.inSampleSize = calculateInSampleSize(opts,
                width, height);

        opts.inJustDecodeBounds = false;
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        b = BitmapFactory.decodeFile(path, opts);

        return b;

    }

    /**
     * Returns the result of compress, or false for a non-image or undecodable source. The
     * destination and its folders are created first, so a false return can leave an empty file at
     * path; IO errors from creating or writing that file reach the caller.
     */
    public static boolean minifyImage(String srcPath, String path,
            long maxPixels, int quality) throws IOException {

        File destFile = new File(path);
        destFile.getParentFile().mkdirs();
        destFile.createNewFile();
        File srcFile = new File(srcPath);

        Bitmap bitmap = null;
        MediaFile.MediaFileType mft = MediaFile.getFileType(HIPEncoder.decodeName(srcFile.getName()));
        boolean result = false;
        if (MediaFile.isImageFileType(mft.fileType)) {
            bitmap = getBitmap(srcPath, maxPixels);
            if (bitmap == null) {
                return false;
            }
        }
        else {
            return false;
        }
        float scale = 1F;
        // A 4000x3000 bitmap with maxPixels 3,000,000 gets scale sqrt(0.25) = 0.5, giving a
        // 2000x1500 output.
        if ((bitmap.getWidth() * bitmap.getHeight()) > maxPixels) {
            scale = (float) Math.sqrt((float) maxPixels
                    / (bitmap.getHeight() * bitmap.getWidth()));
        }
        Log.i("Tomas", "params:" + bitmap.getWidth() + "x" + bitmap.getHeight()
                + ";scale-" + scale);
        int rotation = 0;
        // 31 is the JPEG file type; only JPEGs carry EXIF orientation
        if (mft.fileType == MediaFile.FILE_TYPE_JPEG) {
            // Unreadable EXIF leaves rotation at 0, and the image is written as stored.
            try {
                rotation = Utils
                        .exifOrientationToDegrees((new ExifInterface(srcPath))
                                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // One matrix scales and then rotates, so a single createBitmap pass does both; the source
        // is recycled only after the copy exists.
        if (scale != 1F || rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);

            Log.i("Tomas", "wxh:" + bitmap.getWidth() + "x" + bitmap.getHeight());

            Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = transformed;
        }
        FileOutputStream out = new FileOutputStream(path);
        result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        out.close();
        bitmap.recycle();
        return result;

    }

    /**
     * Sized by getThumbnail and written at quality 50. Non-image sources write nothing, and write
     * errors are printed and swallowed, so callers get no signal.
     */
    public static void saveBitmap(String srcPath, String path, int maxWidth) {
        File destFile = new File(path);
        Bitmap bitmap = null;
        MediaFile.MediaFileType mft = MediaFile.getFileType(HIPEncoder.decodeName(new File(srcPath)
                .getName()));
        if (MediaFile.isImageFileType(mft.fileType)) {
            bitmap = getThumbnail(srcPath, maxWidth);

            // 31 is the JPEG file type; only JPEGs carry EXIF orientation
            if (mft.fileType == MediaFile.FILE_TYPE_JPEG) {
                try {
                    int rotation = Utils
                            .exifOrientationToDegrees((new ExifInterface(srcPath))
                                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
                    if (rotation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);

                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (bitmap != null) {
            try {
                destFile.getParentFile().mkdirs();
                destFile.createNewFile();
                FileOutputStream fileoutputstream = new FileOutputStream(
                        destFile.getAbsolutePath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileoutputstream);
                fileoutputstream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses a fixed 1024x1024 request: a 4096x3072 file decodes at sample size 2 to 2048x1536.
     */
    public static Bitmap decodeFile(String path) {
        Bitmap b = null;

        BitmapFactory.Options opts = null;

        int thumbnailWidth = 1024;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        opts.inJustDecodeBounds = true;

        b = BitmapFactory.decodeFile(path, opts);

        if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
            return null;
        }

        opts.inSampleSize = calculateInSampleSize(opts, thumbnailWidth,
                thumbnailWidth);

        opts.inJustDecodeBounds = false;
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        b = BitmapFactory.decodeFile(path, opts);

        return b;
    }

    /**
     * Doubles the sample size while half of each side, divided by it, still exceeds the request,
     * so the decoded sides stay at or above it. For 4000x3000 and 1000x750 the halves 2000x1500
     * pass at 1 but fail 1000 > 1000 at 2, so 2 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
