// Stand-in for the CameraKit camera library (the camera is a device, not rebuilt): a captured photo.
package com.wonderkiln.camerakit;

public class CameraKitImage {
    private final byte[] jpeg;

    CameraKitImage(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    public byte[] getJpeg() {
        return jpeg;
    }
}
