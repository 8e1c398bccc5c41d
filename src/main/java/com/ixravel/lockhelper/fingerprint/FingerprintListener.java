/*
 * Callback interface that is notified when a fingerprint has been detected.
 */
package com.ixravel.lockhelper.fingerprint;

public interface FingerprintListener {
    void onFingerprintDetected();
}
