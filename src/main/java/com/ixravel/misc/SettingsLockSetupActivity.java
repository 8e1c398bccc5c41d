/*
 * Hosts one lock-screen fragment, either to set up a code or, without the setup extra, to log in,
 * and returns the outcome to the caller as an activity result. getSetupLaunchIntent builds the
 * extras that onCreate reads. onSuccess returns RESULT_OK with the code under "key", onFailure
 * returns RESULT_CANCELED, and both finish the activity.
 */
package com.ixravel.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixravel.R;
import com.ixravel.lockhelper.utils.BaseFragment;
import com.ixravel.lockhelper.utils.LockScreenFragmentGetter;
import com.ixravel.lockhelper.utils.LockScreenInterface;
import com.ixravel.util.ActivityLogoutNoTitle;

public class SettingsLockSetupActivity extends ActivityLogoutNoTitle implements LockScreenInterface {
	/**
	 * storageKey names where the setup fragment saves the code; callers pass either the pass-code
	 * key or the escape-code key of the lock type.
	 */
	public static Intent getSetupLaunchIntent(Context context, int lockType, String storageKey) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", lockType);
		bundle.putBoolean("setup", true);
		bundle.putBoolean("showHelpBtn", false);
		bundle.putString("storageKey", storageKey);
		Intent intent = new Intent(context, SettingsLockSetupActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle intentExtras = getIntent().getExtras();
		// Extras are read before any null check, so the launching intent must carry them.
		int lockType = intentExtras.getInt("type");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame);
		// On recreation the fragment manager restores the existing fragment, so a new one is added
		// only on first creation.
		if (savedInstanceState == null) {
			BaseFragment baseFragment;
			boolean isSetup = intentExtras != null && (intentExtras.containsKey("setup"));
			if (isSetup) {
				baseFragment = LockScreenFragmentGetter.getSetupFragment(this, lockType, intentExtras.getString("storageKey"));
			} else {
				baseFragment = LockScreenFragmentGetter.getLockScreenFragment(this, intentExtras, intentExtras.getStringArray("elligibleKeysForLogin"));
			}
			if (baseFragment != null) {
				getSupportFragmentManager().beginTransaction().replace(R.id.main, baseFragment).commit();
			}
		}
	}

	@Override
	public void onHelpClicked() {
	}

	@Override
	public void onBackPressed() {
		try {
			Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.main);
			boolean shouldCallSuperOnBackPressed = true;
			// A fragment that handles back keeps the activity open. Otherwise, or with no
			// fragment, the result is set to cancelled and the activity finishes. Any exception,
			// such as a fragment that is not a BaseFragment, also ends as a cancel.
			if (frag == null || !((BaseFragment) frag).onBackPressed()) {
				onFailure();
			} else {
				shouldCallSuperOnBackPressed = false;
			}
			if (shouldCallSuperOnBackPressed) {
				super.onBackPressed();
			}
		} catch (Exception e) {
			onFailure();
			super.onBackPressed();
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onSuccess(String code) {
		Intent intent = new Intent();
		intent.putExtra("key", code);
		setResult(RESULT_OK, intent);
		finish();
	}
}
