package com.ixravel.lockhelper.fragments;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_CRASH;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixravel.lockhelper.R;

/**
 * A fake "app has stopped" screen on the dark theme. Its OK button closes the app; a long press on
 * the message shows the hidden field for the crash passcode. In setup mode the field shows at once.
 */
public class CrashScreenFragment extends PasswordLockFragment {
    public static CrashScreenFragment newInstance(Bundle args) {
        CrashScreenFragment fragment = new CrashScreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLockType() {
        return LOCK_CRASH;
    }

    @Override
    protected int getLayout() {
        return R.layout.lock_crash;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        final View secret = view.findViewById(R.id.secret);
        secret.setVisibility(isSetup ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.message).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                secret.setVisibility(View.VISIBLE);
                return true;
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }
}
