package com.ixravel.camerawigets;

import android.content.Context;
import android.util.AttributeSet;

import com.ixravel.R;

/** The shutter: a photo in photo mode, start or stop in video mode. */
public class RecordButton extends CameraSettingsView {
    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ic_record);
    }
}
