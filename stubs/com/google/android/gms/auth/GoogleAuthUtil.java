// Stand-in for Google Play services' token source, which the Drive client library calls for each
// request (sign-in is a service that can't be had here): the token names the account and scope,
// and the Drive stand-in server takes any token.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null)
            throw new GoogleAuthException("no account selected");
        return "standin:" + accountName + ":" + scope;
    }

    public static void clearToken(Context context, String token) {
    }
}
