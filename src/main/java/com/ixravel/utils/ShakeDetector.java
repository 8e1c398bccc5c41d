/*
 * Wraps the seismic shake detector behind the app's own Listener, so callers depend only on this
 * class. Each shake is forwarded to that listener, and start and stop pass straight through to the
 * wrapped detector.
 */
package com.ixravel.utils;

import android.hardware.SensorManager;

/** Shake detection on the accelerometer, through Square's seismic. */
public class ShakeDetector {
    public interface Listener {
        void hearShake();
    }

    private final com.squareup.seismic.ShakeDetector detector;

    public ShakeDetector(final Listener listener) {
        detector = new com.squareup.seismic.ShakeDetector(new com.squareup.seismic.ShakeDetector.Listener() {
            @Override
            public void hearShake() {
                listener.hearShake();
            }
        });
    }

    public boolean start(SensorManager sensorManager) {
        return detector.start(sensorManager);
    }

    public void stop() {
        detector.stop();
    }
}
