/*
 * Static shortcuts over the preference singleton for the lock type, fingerprint use and stored
 * codes, plus a theme choice per type.
 */
package com.ixravel.lockhelper.utils;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_CRASH;

import android.content.Context;

import com.ixravel.lockhelper.R;

public class LockSettings {
    public static void setupLockScreen(Context context, int lockType) {
        PrefManager.getInstance(context).setLockType(lockType);
    }

    public static void setShouldUseFingerprint(Context context, boolean shouldUseFingerprint) {
        PrefManager.getInstance(context).setShouldUseFingerPrint(shouldUseFingerprint);
    }

    public static int getChosenLockType(Context context) {
        return PrefManager.getInstance(context).getLockType();
    }

    public static String getLockCode(Context context, String code) {
        return PrefManager.getInstance(context).getLockCode(code);
    }

    /**
     * A null lockCode removes the key instead of storing a value.
     */
    public static void setLockCode(Context context, String codeKey, String lockCode) {
        PrefManager.getInstance(context).setKeyValue(codeKey, lockCode);
    }

    public static int getPreferredThemeForType(int lockType) {
        // Only the crash screen gets the dark theme; every other type, LOCK_NONE included, gets
        // the light one.
        return (lockType == LOCK_CRASH) ? R.style.AppThemeDarkNoActionBar : R.style.AppThemeLightNoActionBar;
    }
}
