// Stand-in for Google Play services' auth error, which the Drive client library catches (sign-in
// is a service that can't be had here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
