/*
 * Settings dialog that adds nothing to the base dialog: onCreateView returns whatever
 * AppCompatDialogFragment builds, and the public no-argument constructor lets the system recreate
 * it.
 */
package com.ixravel.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

public class CameraSettingsFragment extends AppCompatDialogFragment {
    public CameraSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
