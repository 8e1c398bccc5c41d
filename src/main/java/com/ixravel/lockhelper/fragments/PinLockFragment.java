/*
 * A numeric keypad whose digit keys, the keypad children without an id, append their label to a
 * buffer that is shown as bullets. With a positive getPinLength, the code goes to onCodeEntered as
 * soon as that many digits are typed, and the OK key stays invisible. With 0, the OK key shows and
 * submits any non-empty buffer. Delete removes the last digit, and clearEntry empties both the
 * buffer and the display.
 */
package com.ixravel.lockhelper.fragments;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixravel.lockhelper.R;

/** A PIN pad for a PIN of PIN_LENGTH digits, taken as soon as the last digit is typed. */
public class PinLockFragment extends CodeEntryFragment {
    static final int PIN_LENGTH = 4;
    /**
     * Holds the real digits typed, while the visible field only shows one bullet per digit.
     */
    private final StringBuilder typed = new StringBuilder();
    private TextView code;

    public static PinLockFragment newInstance(Bundle args) {
        PinLockFragment fragment = new PinLockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLockType() {
        return LOCK_PIN;
    }

    @Override
    protected int getLayout() {
        return R.layout.lock_pin;
    }

    /** The number of digits that completes a PIN, or 0 for a PIN of any length ended with OK. */
    protected int getPinLength() {
        return PIN_LENGTH;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        code = view.findViewById(R.id.code);
        View.OnClickListener digit = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typed.append(((Button) v).getText());
                // Every character becomes a bullet, so "1234" is shown as four bullets.
                code.setText(typed.toString().replaceAll(".", "\u2022"));
                // With a length of 4, the fourth digit submits. With 0, a buffer that holds a
                // digit never equals the length, so only OK submits.
                if (typed.length() == getPinLength()) onCodeEntered(typed.toString());
            }
        };
        ViewGroup keypad = view.findViewById(R.id.keypad);
        for (int row = 0; row < keypad.getChildCount(); row++) {
            ViewGroup keys = (ViewGroup) keypad.getChildAt(row);
            for (int i = 0; i < keys.getChildCount(); i++) {
                View key = keys.getChildAt(i);
                // Keys that have an id are left alone, and only keys without one are wired as
                // digits.
                if (key.getId() == View.NO_ID) key.setOnClickListener(digit);
            }
        }
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typed.length() > 0) typed.setLength(typed.length() - 1);
                code.setText(typed.toString().replaceAll(".", "\u2022"));
            }
        });
        View ok = view.findViewById(R.id.ok);
        ok.setVisibility(getPinLength() == 0 ? View.VISIBLE : View.INVISIBLE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typed.length() > 0) onCodeEntered(typed.toString());
            }
        });
        return view;
    }

    @Override
    protected void clearEntry() {
        typed.setLength(0);
        code.setText("");
    }
}
