/*
 * Logout-aware activity that applies the preferred theme before its base class creates the screen.
 */
package com.ixravel.util;

import android.os.Bundle;

public class ActivityLogout extends BaseLogoutActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        PrefManager.getInstance(this).changeThemes(this);
        super.onCreate(savedInstanceState);
    }
}
