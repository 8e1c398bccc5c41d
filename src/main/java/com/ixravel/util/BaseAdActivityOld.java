/*
 * Loads an ad through AdManager after creation when preferences allow ads, and passes this
 * activity to the same manager on destroy; with ads off, no manager exists and destroy does
 * nothing extra.
 */
package com.ixravel.util;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixravel.ad.AdManager;

public class BaseAdActivityOld extends AppCompatActivity {
    AdManager manager;
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (PrefManager.getInstance(this).showAds()) {
            manager = new AdManager();
            manager.loadAd(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (manager != null)
            manager.onDestroy(this);
    }
}
