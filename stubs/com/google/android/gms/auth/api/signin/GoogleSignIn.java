// Stand-in for Google Play services' sign-in (sign-in is a service that can't be had here): the
// account that signed in last is kept in the app's own preferences; nothing is checked against a
// server.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String PREFS = "signin-standin", ACCOUNT = "account";

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ACCOUNT, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /** The account that SignInActivity returned, now signed in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ACCOUNT);
        if (email == null)
            return new Task<>(null, new IllegalStateException("sign-in was cancelled"));
        return new Task<>(new GoogleSignInAccount(email), null);
    }
}
