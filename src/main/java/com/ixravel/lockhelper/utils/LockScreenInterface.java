/*
 * Callbacks the host of a lock fragment receives for success, failure and help.
 */
package com.ixravel.lockhelper.utils;

public interface LockScreenInterface {
    void onSuccess(String storageKeyUsed);
    void onFailure();
    void onHelpClicked();
}
