// Stand-in for Google Play services' task listener (sign-in is a service that can't be had here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
