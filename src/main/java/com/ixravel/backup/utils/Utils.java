package com.ixravel.backup.utils;

import android.util.Log;

import com.dalsanex.fileutils.FileUtils;

public class Utils {
    /** A duration in milliseconds as "M min S sec" and the like. */
    public static String getFormattedTimeString(long millis) {
        return FileUtils.Calculate.durationToStr((int) millis);
    }

    public static void log(Class<?> cls, String message) {
        Log.i(cls.getSimpleName(), message);
    }
}
