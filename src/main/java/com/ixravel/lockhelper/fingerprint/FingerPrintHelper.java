/*
 * Wraps FingerprintManager so a screen can ask whether a sensor and enrolled fingers exist, then
 * listen between onStart and onStop. onStart begins one authentication under a new
 * CancellationSignal, and onStop cancels it.
 */
package com.ixravel.lockhelper.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * The device's fingerprint sensor through the framework's FingerprintManager (API 23+). While
 * started, a recognised finger is reported to the listener.
 */
public class FingerPrintHelper {
    private final FingerprintManager manager;
    private final FingerprintListener listener;
    private CancellationSignal cancellationSignal;

    public FingerPrintHelper(Context context, FingerprintListener listener) {
        this.listener = listener;
        // Below API 23 the manager stays null, so every check returns false and onStart does
        // nothing.
        manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE) : null;
    }

    public boolean supportsFingerprint() {
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasFingerprints() {
        return supportsFingerprint() && manager.hasEnrolledFingerprints();
    }

    public void onStart() {
        // Returns quietly when there is no listener or no enrolled finger.
        if (listener == null || !hasFingerprints()) return;
        cancellationSignal = new CancellationSignal();
        // No crypto object and no flags are passed. A null handler delivers callbacks on the main
        // thread. Only success is handled, so a wrong finger or an error reaches no one.
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onFingerprintDetected();
            }
        }, null);
    }

    public void onStop() {
        if (cancellationSignal != null) {
            // Cancelling stops the sensor's authentication. Clearing the field makes a second
            // onStop a no-op.
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void onDestroy() {
        onStop();
    }
}
