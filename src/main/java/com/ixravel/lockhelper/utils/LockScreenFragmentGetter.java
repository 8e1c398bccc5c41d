/*
 * Builds the lock fragment for a lock type, either to set a code or to unlock, by packing into a
 * Bundle the arguments BaseFragment reads.
 */
package com.ixravel.lockhelper.utils;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_CRASH;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PASSWORD;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PATTERN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN_UNLIMTED_NUMBERS;

import android.content.Context;
import android.os.Bundle;

import com.ixravel.lockhelper.fragments.CrashScreenFragment;
import com.ixravel.lockhelper.fragments.PasswordLockFragment;
import com.ixravel.lockhelper.fragments.PatternLockFragment;
import com.ixravel.lockhelper.fragments.PinLockFragment;
import com.ixravel.lockhelper.fragments.PinLockFragmentUnlimited;

public class LockScreenFragmentGetter {

    /**
     * An explicit "type" entry wins; otherwise the stored lock type is used. Returns null for
     * LOCK_NONE or an unknown type, so callers must check the result.
     */
    private static BaseFragment getFragment(Context context, Bundle bundle) {
        int type;
        if(bundle.containsKey("type")) {
            type = bundle.getInt("type");
        } else {
            type = PrefManager.getInstance(context).getLockType();
        }
        switch (type) {
            case LOCK_CRASH:
                return CrashScreenFragment.newInstance(bundle);
            case LOCK_PASSWORD:
                return PasswordLockFragment.newInstance(bundle);
            case LOCK_PATTERN:
                return PatternLockFragment.newInstance(bundle);
            case LOCK_PIN:
                return PinLockFragment.newInstance(bundle);
            case LOCK_PIN_UNLIMTED_NUMBERS:
                return PinLockFragmentUnlimited.newInstance(bundle);
        }
        return null;

    }

    /**
     * The type is always put in the bundle, so the stored lock type is not consulted; a null
     * storageKey lets the fragment use the type's default key.
     */
    public static BaseFragment getSetupFragment(Context context, int lockType, String storageKey) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("setup", true);
        if (storageKey != null) {
            bundle.putString("storageKey", storageKey);
        }
        bundle.putInt("type", lockType);
        return getFragment(context, bundle);
    }

    /**
     * savedState is copied first, so the keys replace any eligible-keys entry it holds. Called
     * with no keys, the varargs array is empty rather than null, and the fragment then falls back
     * to the default key.
     */
    public static BaseFragment getLockScreenFragment(Context context, Bundle savedState, String... keys) {
        Bundle mBundle = new Bundle();
        if (savedState != null) mBundle.putAll(savedState);
        if (keys != null) {
            mBundle.putStringArray("elligibleKeysForLogin", keys);
        }
        return getFragment(context, mBundle);
    }
}
