/*
 * A borderless dialog with one button that asks for write and read storage and coarse and fine
 * location together, then closes once write storage is granted. onAttach picks the host to notify,
 * and onRequestPermissionsResult checks only the write-storage permission before calling that
 * host's granted callback and dismissing.
 */
package com.ixravel.dialogfragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ixravel.R;
import com.ixravel.utils.PermissionUtils;

@SuppressWarnings("ALL")
public class PermissionAskWriteStorage extends AppCompatDialogFragment {

	/**
	 * Set in onAttach and left null when neither the activity nor a parent fragment implements the
	 * interface; a grant then only dismisses the dialog.
	 */
	PermissionResultInterface permissionResultInterface;

	public PermissionAskWriteStorage() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.permission_write_storage, container, false);
		view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fragment's own requestPermissions sends the answer to this fragment's
				// onRequestPermissionsResult. Request code 100 is not read back there.
				requestPermissions(new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION}, 100);
			}
		});
		return view;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof PermissionResultInterface) {
			permissionResultInterface = (PermissionResultInterface) context;
		}
		// Checked after the activity, so a parent fragment that implements the interface replaces
		// the activity as the callback target.
		if (getParentFragment() != null && getParentFragment() instanceof PermissionResultInterface) {
			permissionResultInterface = (PermissionResultInterface) getParentFragment();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The outcome rests on a fresh check of write storage, not on grantResults. When it is
		// denied, the dialog stays open and the button can be tapped again.
		if (PermissionUtils.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (permissionResultInterface != null) {
				permissionResultInterface.granted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			this.dismiss();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public interface PermissionResultInterface {
		void granted(String permission);
	}

}
