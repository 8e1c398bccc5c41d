/*
 * Logout-aware activity that picks the light or dark no-title style from preferences, setting it
 * before super.onCreate so the window uses it.
 */
package com.ixravel.util;

import android.os.Bundle;

import com.ixravel.R;

public class ActivityLogoutNoTitle extends BaseLogoutActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isLightTheme = !PrefManager.getInstance(this).isDarkTheme();

        if (isLightTheme)
            setTheme(R.style.MyThemeLightNoTitle);
        else
            setTheme(R.style.MyThemeNoTitle);
        
        super.onCreate(savedInstanceState);
    }

}
