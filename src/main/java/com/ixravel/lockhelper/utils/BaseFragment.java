/*
 * Base for lock fragments that either record a new code (setup mode) or check typed input against
 * stored codes (login mode), chosen from the arguments in onCreate. Subclasses supply the lock
 * type and the input UI. They call setupPasscode or performMatching with what was entered, then
 * loginSuccess or loginFailed, which forward to the host through LockScreenInterface. An optional
 * fingerprint helper follows the start, stop and destroy callbacks.
 */
package com.ixravel.lockhelper.utils;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_CRASH;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PASSWORD;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PATTERN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN_UNLIMTED_NUMBERS;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.ixravel.lockhelper.R;
import com.ixravel.lockhelper.fingerprint.FingerPrintHelper;
import com.ixravel.lockhelper.fingerprint.FingerprintListener;

import java.util.HashMap;

public abstract class BaseFragment extends Fragment implements FingerprintListener {
    private FingerPrintHelper fingerPrintHelper;
    protected boolean isSetup;
    private String setupKey;
    protected boolean showHelpBtn;
    /**
     * Stored codes a typed value may match; in setup mode this is a single slot that stays null
     * until setupPasscode fills it.
     */
    private String[] elligibleValuesForLogin;
    protected LockScreenInterface mListener;
    /**
     * Maps each stored code back to the preference key it came from; if two keys hold the same
     * code, the key read later wins.
     */
    private HashMap<String, String> passcodeMap = new HashMap<>(2);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments mean login mode with no help button.
        isSetup = args != null && args.getBoolean("setup", false);
        showHelpBtn = args != null && args.getBoolean("help", false);
        if (isSetup) {
            // Without a storageKey argument the code is saved under the lock type's default key;
            // the default is computed even when the argument exists, so getLockType must already
            // work here.
            setupKey = args.getString("storageKey", getDefaultStorageKey());
            elligibleValuesForLogin = new String[1];
        } else {
            String[] elligible = (args != null && args.containsKey("elligibleKeysForLogin")) ? args.getStringArray
                    ("elligibleKeysForLogin") : null;
            // No keys or an empty array falls back to the default key. Example: keys {lockpinu,
            // esc} holding 1234 and 99 give values [1234, 99] and map 1234 to lockpinu and 99 to
            // esc.
            if (elligible == null || elligible.length == 0) elligible = new String[]{getDefaultStorageKey()};
            elligibleValuesForLogin = new String[elligible.length];
            for (int i = 0, length = elligible.length; i < length; i++) {
                elligibleValuesForLogin[i] = PrefManager.getInstance(getContext()).getLockCode(elligible[i]);
                // A key with nothing stored leaves a null slot, which performMatching skips and
                // the map never receives.
                if (elligibleValuesForLogin[i] != null) {
                    passcodeMap.put(elligibleValuesForLogin[i], elligible[i]);
                }
            }
            // Fingerprint is offered only when logging in, never during setup.
            if (PrefManager.getInstance(getContext()).shouldUseFingerPrint()) {
                fingerPrintHelper = new FingerPrintHelper(getContext(), this);
            }
        }
    }

    /**
     * Returns null for LOCK_NONE or any type without a case.
     */
    private String getDefaultStorageKey() {
        String storageKey = null;
        switch (getLockType()) {
            case LOCK_CRASH:
                storageKey = PrefManager.KEY_LOCK_CRASH_PASSWORD;
                break;
            case LOCK_PATTERN:
                storageKey = PrefManager.KEY_LOCK_PATTERN;
                break;
            case LOCK_PIN:
                storageKey = PrefManager.KEY_LOCK_PIN;
                break;
            case LOCK_PASSWORD:
                storageKey = PrefManager.KEY_LOCK_PASSWORD;
                break;
            case LOCK_PIN_UNLIMTED_NUMBERS:
                storageKey = PrefManager.KEY_LOCK_PIN_UNLIMITED_NUMBERS;
                break;
        }
        return storageKey;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (fingerPrintHelper != null) fingerPrintHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (fingerPrintHelper != null) fingerPrintHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fingerPrintHelper != null) fingerPrintHelper.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host lacking the callback interface fails at attach time rather than at the first
        // result.
        if (context instanceof LockScreenInterface) {
            mListener = (LockScreenInterface) getActivity();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LockScreenInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Results arriving after detach are dropped by the null checks below.
        mListener = null;
    }

    /**
     * A null listener means nothing is told when the shake ends.
     */
    protected void shakeView(View v, Animation.AnimationListener animationListener) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        v.startAnimation(anim);
        if (animationListener != null) {
            anim.setAnimationListener(animationListener);
        }
    }

    public void loginFailed() {
        if (mListener != null) mListener.onFailure();
    }

    public void loginSuccess(String code) {
        if (mListener != null) {
            // A null code, or one not in passcodeMap, reports a null key.
            String key = code != null ? passcodeMap.get(code) : null;
            mListener.onSuccess(key);
        }
    }

    @Override
    public void onFingerprintDetected() {
        // Fingerprint success reports a null key because no stored code was used.
        if (mListener != null)
            mListener.onSuccess(null);
    }

    public abstract int getLockType();

    public abstract boolean onBackPressed();

    /**
     * Exact, case-sensitive comparison against each loaded code; false when every slot is null.
     */
    public boolean performMatching(String typed) {
        for (String value : elligibleValuesForLogin) {
            if (value != null && value.equals(typed))
                return true;
        }
        return false;
    }

    /**
     * Valid only in setup mode, where setupKey and the one-slot array exist. It saves the lock
     * type and the code together and updates the in-memory state, so an immediate performMatching
     * of the same value succeeds.
     */
    public void setupPasscode(String value) {
        passcodeMap.put(value, setupKey);
        elligibleValuesForLogin[0] = value;
        PrefManager.getInstance(getContext()).setLockCode(getLockType(), setupKey, value);
    }

    public void helpBtnClicked() {
        if (mListener != null) mListener.onHelpClicked();
    }
}
