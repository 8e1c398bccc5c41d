package com.ixravel.util;

import android.graphics.drawable.Drawable;

/**
 * Holder for one picker entry; the builders set its fields directly.
 */
public class CustomIntentList {
    public Drawable icon;
    public String title;
    public String activityName;//Important two Info, always use this.
    public String packageName;//Important two Info, always use this.
}
