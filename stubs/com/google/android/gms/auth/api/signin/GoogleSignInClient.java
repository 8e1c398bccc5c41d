// Stand-in for Google Play services' sign-in client (sign-in is a service that can't be had
// here): silent sign-in succeeds once an account has signed in, and the sign-in screen is
// SignInActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return new Task<>(account, account == null ? new IllegalStateException("no account has signed in") : null);
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInActivity.class);
    }
}
