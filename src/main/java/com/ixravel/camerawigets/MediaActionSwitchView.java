/*
 * A camera-settings button whose icon the caller sets to the photo or video mode that a tap would
 * switch to.
 */
package com.ixravel.camerawigets;

import android.content.Context;
import android.util.AttributeSet;

import com.ixravel.R;

/** Photo/video button: its icon shows the mode a tap switches to. */
public class MediaActionSwitchView extends CameraSettingsView {
    public MediaActionSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts on the video icon, meaning a tap would switch to video. The view holds no mode of
        // its own.
        displayActionWillSwitchVideo();
    }

    public void displayActionWillSwitchPhoto() {
        setImageResource(R.drawable.ic_photo_camera);
    }

    public void displayActionWillSwitchVideo() {
        setImageResource(R.drawable.ic_videocam);
    }
}
