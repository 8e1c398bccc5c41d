package com.ixravel.lockhelper.fragments;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixravel.lockhelper.R;
import com.ixravel.lockhelper.utils.BaseFragment;
import com.ixravel.lockhelper.utils.LockSettings;

/**
 * What every lock screen shares. Its layout is inflated on the lock type's preferred theme. In
 * setup mode the new code is taken twice and stored; in login mode what was typed is matched
 * against the stored codes. The login screen has a help button, the setup screen has none.
 */
abstract class CodeEntryFragment extends BaseFragment {
    protected View root;
    protected TextView prompt;
    private String firstEntry;

    protected abstract int getLayout();

    /** Empties what was typed, for the next try. */
    protected abstract void clearEntry();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContextThemeWrapper themed = new ContextThemeWrapper(getActivity(), LockSettings.getPreferredThemeForType(getLockType()));
        root = inflater.cloneInContext(themed).inflate(getLayout(), container, false);
        prompt = root.findViewById(R.id.prompt);
        prompt.setText(isSetup ? R.string.lock_enter_new_code : R.string.lock_enter_code);
        View help = root.findViewById(R.id.help);
        help.setVisibility(isSetup ? View.INVISIBLE : View.VISIBLE);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpBtnClicked();
            }
        });
        return root;
    }

    protected void onCodeEntered(String code) {
        if (!isSetup) {
            if (performMatching(code)) {
                loginSuccess(code);
            } else {
                loginFailed();
                shakeView(root, null);
                clearEntry();
            }
        } else if (firstEntry == null) {
            firstEntry = code;
            prompt.setText(R.string.lock_confirm_code);
            clearEntry();
        } else if (firstEntry.equals(code)) {
            setupPasscode(code);
            loginSuccess(code);
        } else {
            firstEntry = null;
            prompt.setText(R.string.lock_codes_differ);
            shakeView(root, null);
            clearEntry();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
