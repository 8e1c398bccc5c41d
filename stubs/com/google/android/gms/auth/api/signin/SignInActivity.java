// Stand-in for Google's sign-in screen (sign-in is a service that can't be had here): it signs in
// at once with the phone's first Google account, or a local one when the phone has none, and
// hands the account back.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    static final String EXTRA_ACCOUNT = "authAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String email = accounts.length > 0 ? accounts[0].name : "user@localhost";
        getSharedPreferences(GoogleSignIn.PREFS, MODE_PRIVATE).edit().putString(GoogleSignIn.ACCOUNT, email).apply();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, email));
        finish();
    }
}
