package com.ixravel.backup.client;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** A backup screen with the backup's settings at hand. */
public class BaseActivity2 extends AppCompatActivity {
    protected PrefManager prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = new PrefManager(this);
        super.onCreate(savedInstanceState);
    }
}
