package com.ixravel.lockhelper.fragments;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN_UNLIMTED_NUMBERS;

import android.os.Bundle;

/** The PIN pad for a PIN of any length, taken with the OK key. */
public class PinLockFragmentUnlimited extends PinLockFragment {
    public static PinLockFragmentUnlimited newInstance(Bundle args) {
        PinLockFragmentUnlimited fragment = new PinLockFragmentUnlimited();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLockType() {
        return LOCK_PIN_UNLIMTED_NUMBERS;
    }

    @Override
    protected int getPinLength() {
        return 0;
    }
}
