/*
 * Single holder of the default SharedPreferences, storing the lock type, the fingerprint flag and
 * codes under string keys. The lock type is read lazily: when it is absent it is inferred from
 * which legacy code key is set, then saved.
 */
package com.ixravel.lockhelper.utils;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_CRASH;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_NONE;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PATTERN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefManager {
    public static final String KEY_LOCK_PATTERN = "lockpattern";
    public static final String KEY_LOCK_PASSWORD = "mpasscode";
    public static final String KEY_LOCK_CRASH_PASSWORD = "passcode";
    public static final String KEY_LOCK_PIN = "lockpin";
    public static final String KEY_LOCK_PIN_UNLIMITED_NUMBERS = "lockpinu";
    private static Object object = new Object();
    private static PrefManager prefManager;
    SharedPreferences prefs;

    private PrefManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The first caller's context builds the instance and later contexts are ignored; synchronizing
     * on the shared lock keeps two threads from creating two instances.
     */
    public static PrefManager getInstance(Context context) {
        synchronized (object) {
            if (prefManager == null) {
                prefManager = new PrefManager(context);
            }
            return prefManager;
        }
    }

    /**
     * Checks pattern, then PIN, then crash password, so a pattern wins when several are set; only
     * these three keys are examined.
     */
    public int getLockTypeOld() {
        String code;
        code = getLockCode(KEY_LOCK_PATTERN);
        if (code != null) {
            return LOCK_PATTERN;
        }
        code = getLockCode(KEY_LOCK_PIN);
        if (code != null) {
            return LOCK_PIN;
        }
        code = getLockCode(KEY_LOCK_CRASH_PASSWORD);
        if (code != null) {
            return LOCK_CRASH;
        }
        return LOCK_NONE;
    }

    public boolean shouldUseFingerPrint() {
        return prefs.getBoolean("fingerprint", false);
    }

    public void setShouldUseFingerPrint(boolean shouldUseFp) {
        prefs.edit().putBoolean("fingerprint", shouldUseFp).apply();
    }

    public String getLockCode(String key) {
        return prefs.getString(key, null);
    }

    public void setLockType(int lockType) {
        prefs.edit().putInt("locktype", lockType).apply();
    }

    public int getLockType() {
        // -1 marks a missing value. Example: with no locktype and lockpin set, this returns
        // LOCK_PIN (2) and saves it, so later calls skip the inference; with no codes set,
        // LOCK_NONE (0) is saved.
        int lockType = prefs.getInt("locktype", -1);
        if (lockType == -1) {
            lockType = getLockTypeOld();
            setLockType(lockType);
        }
        return lockType;
    }

    public void setKeyValue(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * The type and the code go through one editor, so they are applied together.
     */
    public void setLockCode(int lockType, String key, String passcode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("locktype", lockType);
        editor.putString(key, passcode);
        editor.apply();
    }
}
