/*
 * A camera-settings button whose icon the caller sets to one of three flash states: off, on or
 * auto.
 */
package com.ixravel.camerawigets;

import android.content.Context;
import android.util.AttributeSet;

import com.ixravel.R;

/** Flash button: its icon shows the flash state. */
public class FlashSwitchView extends CameraSettingsView {
    public FlashSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts on the off icon. The view keeps no flash state, so the caller calls the display
        // method matching the camera's mode.
        displayFlashOff();
    }

    public void displayFlashOff() {
        setImageResource(R.drawable.ic_flash_off);
    }

    public void displayFlashOn() {
        setImageResource(R.drawable.ic_flash_on);
    }

    public void displayFlashAuto() {
        setImageResource(R.drawable.ic_flash_auto);
    }
}
