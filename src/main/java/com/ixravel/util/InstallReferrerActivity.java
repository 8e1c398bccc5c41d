/*
 * Shows the referral invite screen by inflating its layout, setting a fixed title and calling the
 * inherited setBackButton.
 */
package com.ixravel.util;

import android.os.Bundle;

import com.ixravel.R;

public class InstallReferrerActivity extends ActivityLogout {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_scheme);
        setTitle("Invite friends and get rewards");
        setBackButton();
    }
}
