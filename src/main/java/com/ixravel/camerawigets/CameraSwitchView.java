/*
 * A camera-settings button whose icon the caller switches between the rear and front camera.
 */
package com.ixravel.camerawigets;

import android.content.Context;
import android.util.AttributeSet;

import com.ixravel.R;

/** Front/back camera button: its icon shows the camera in use. */
public class CameraSwitchView extends CameraSettingsView {
    public CameraSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts on the rear icon. The view keeps no state, so the caller picks the icon matching
        // the camera it opens.
        displayBackCamera();
    }

    public void displayBackCamera() {
        setImageResource(R.drawable.ic_camera_rear);
    }

    public void displayFrontCamera() {
        setImageResource(R.drawable.ic_camera_front);
    }
}
