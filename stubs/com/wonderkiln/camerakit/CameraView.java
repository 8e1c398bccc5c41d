// Stand-in for the CameraKit camera library (the camera is a device, not rebuilt). The preview is
// a plain black view. A photo is a real JPEG of a plain solid image; a video is a real, empty MP4
// container (an ftyp box and an empty mdat box) written to the given file when the recording stops.
// Flash cycles off, on, auto; facing switches back and front.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraView extends FrameLayout {
    private static final int FLASH_OFF = 0, FLASH_AUTO = 2, FACING_BACK = 0, FACING_FRONT = 1;
    private static final byte[] EMPTY_MP4 = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 0, 0, 0, 8, 'm', 'd', 'a', 't'};
    private int flash = FLASH_OFF, facing = FACING_BACK;
    private boolean started;
    private File videoFile;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setFocus(int focus) {
    }

    public void setMethod(int method) {
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int toggleFlash() {
        flash = flash == FLASH_AUTO ? FLASH_OFF : flash + 1;
        return flash;
    }

    public int toggleFacing() {
        facing = facing == FACING_BACK ? FACING_FRONT : FACING_BACK;
        return facing;
    }

    public void captureImage(CameraKitEventCallback<CameraKitImage> callback) {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(facing == FACING_BACK ? Color.DKGRAY : Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        callback.callback(new CameraKitImage(jpeg.toByteArray()));
    }

    public void captureVideo(File file) {
        videoFile = file;
    }

    public void stopVideo() {
        if (videoFile == null) return;
        try (FileOutputStream out = new FileOutputStream(videoFile)) {
            out.write(EMPTY_MP4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        videoFile = null;
    }
}
