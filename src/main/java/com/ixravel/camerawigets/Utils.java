/*
 * Static helpers for the camera widgets. One works out the device's natural orientation, one
 * guesses a MIME type from a URL's file extension, and one converts dp to pixels.
 */
package com.ixravel.camerawigets;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

public class Utils {
    public static int getDeviceDefaultOrientation(@NonNull Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = context.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        // The current rotation paired with the current orientation gives the natural one:
        // landscape at 0 or 180 degrees, or portrait at 90 or 270, means the device is naturally
        // landscape.
        if ((
                (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                        config.orientation == Configuration.ORIENTATION_LANDSCAPE
        ) ||
                (
                        (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                                config.orientation == Configuration.ORIENTATION_PORTRAIT)
                ) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    public static String getMimeType(String url) {
        // Returns an empty string when no extension is found, and null when MimeTypeMap does not
        // know the extension.
        String type = "";

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (!TextUtils.isEmpty(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } else {
            // A second try with all whitespace removed, e.g. "my clip.mp4" is looked up as
            // "myclip.mp4".
            extension = MimeTypeMap.getFileExtensionFromUrl(url.replaceAll("\\s+", ""));
            if (!TextUtils.isEmpty(extension))
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static int convertDipToPixels(Context context, int value) {
        // The result is truncated, not rounded: 10 dp at density 1.5 gives 15, and at density 1.75
        // gives 17 from 17.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, context.getResources().getDisplayMetrics());
    }
}
