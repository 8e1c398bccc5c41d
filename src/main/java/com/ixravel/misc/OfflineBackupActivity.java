/*
 * Hosts the offline-backup screen: it applies the saved theme, shows an Up arrow and a title, then
 * puts a backup fragment built from the vault location into the frame under the tag "offline".
 * Pressing Up behaves like Back.
 */
package com.ixravel.misc;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.ixravel.R;
import com.ixravel.offlinebackupmodule.OfflineBackupFragment;
import com.ixravel.util.PrefManager;

public class OfflineBackupActivity extends AppCompatActivity {
    static {
        // Lets vector drawables load from resources on older platform versions, for all compat
        // activities in the process; it runs once, when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window and action bar are built with
        // it.
        PrefManager.getInstance(this).changeThemes(this);

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.offlinebackupactivity_title));

        setContentView(R.layout.main);

        // On recreation the fragment manager restores the existing fragment itself, so a fragment
        // is added only on first launch.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("offline");
            if (fragment == null) {
                fragment = OfflineBackupFragment.newInstance(PrefManager.getInstance(this).getVaultLoc());
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment, "offline").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns false even after handling Up, so the item is reported as unconsumed.
        return false;
    }

}
