// Stand-in for the CameraKit camera library (the camera is a device, not rebuilt).
package com.wonderkiln.camerakit;

public interface CameraKitEventCallback<T> {
    void callback(T event);
}
