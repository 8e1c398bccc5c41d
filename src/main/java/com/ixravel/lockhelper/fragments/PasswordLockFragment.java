/*
 * Takes a typed text password for the lock screen and passes it on to the shared entry logic in
 * CodeEntryFragment. The keyboard's editor action and the OK button both go through submit, which
 * ignores an empty field. clearEntry empties the field after a failed login, after the first setup
 * entry, and after a mismatched confirmation.
 */
package com.ixravel.lockhelper.fragments;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PASSWORD;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixravel.lockhelper.R;

/** A text password, taken with the OK button or the keyboard's done key. */
public class PasswordLockFragment extends CodeEntryFragment {
    protected EditText code;

    public static PasswordLockFragment newInstance(Bundle args) {
        PasswordLockFragment fragment = new PasswordLockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLockType() {
        return LOCK_PASSWORD;
    }

    @Override
    protected int getLayout() {
        return R.layout.lock_password;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        code = view.findViewById(R.id.code);
        // Any editor action submits, not only done, and returning true consumes the event so the
        // keyboard does nothing more with it.
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    /**
     * An empty field is ignored, so a tap on OK with nothing typed never counts as a failed try or
     * as a setup entry.
     */
    private void submit() {
        if (code.length() > 0) onCodeEntered(code.getText().toString());
    }

    @Override
    protected void clearEntry() {
        code.setText("");
    }
}
