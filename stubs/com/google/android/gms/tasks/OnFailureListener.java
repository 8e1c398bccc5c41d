// Stand-in for Google Play services' task listener (sign-in is a service that can't be had here).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
