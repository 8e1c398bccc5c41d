/*
 * Returns true only when every listed permission is granted to the context, stopping at the first
 * missing one; passing no permissions returns true.
 */
package com.ixravel.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    public static boolean hasPermissions(Context context, String... permissions) {
        boolean hasAll = true;
        for(String permission : permissions) {
            if(ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                hasAll = false;
                break;
            }
        }
        return hasAll;
    }
}
