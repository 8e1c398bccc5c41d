/*
 * Base activity for disguise screens that keeps the preview and activate flags from the launching
 * intent and the shared exit path goPastDisguise. That path finishes in preview or activate runs,
 * opens the login screen when write storage is held, or else shows PermissionAskWriteStorage,
 * whose granted callback runs the path again.
 */
package com.ixravel.disguise;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.ixravel.dialogfragments.PermissionAskWriteStorage;
import com.ixravel.login.ActivityLogin;
import com.ixravel.util.ActivityLogoutNoTitle;
import com.ixravel.utils.PermissionUtils;

@SuppressWarnings("ALL")
public class BaseDisguise extends ActivityLogoutNoTitle implements PermissionAskWriteStorage.PermissionResultInterface {
	boolean isPreview;
	boolean isActivate;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isPreview = extras.getBoolean("preview", false);
			isActivate = extras.getBoolean("activate", false);
		}
	}

	void goPastDisguise() {
		if (isActivate) {
			// Set before finish() so a caller that started this screen for a result gets RESULT_OK
			// with the launching intent.
			setResult(RESULT_OK, getIntent());
		}

		if (isPreview || isActivate) {
			finish();
		} else if (PermissionUtils.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (getIntent().getBooleanExtra("fromRemoteHide", false)) {
				Intent login = new Intent(this, ActivityLogin.class);
				login.putExtra("shouldFinish", true);
				// Disguise.onActivityResult matches this request code, passes the login's result
				// code on and finishes.
				startActivityForResult(login, Disguise.REMOTE_HIDE);
			} else {

				Intent login = new Intent(this, ActivityLogin.class);
				// Every launching extra is copied onto the login intent.
				login.putExtras(getIntent());

				startActivity(login);
			}

		} else {
			new PermissionAskWriteStorage().show(getSupportFragmentManager(), "ask permission");
		}
	}

	@Override
	public void granted(String permission) {
		// Reached once write storage is granted, so the exit path now takes the login branch
		// unless preview or activate is set.
		goPastDisguise();
	}
}
