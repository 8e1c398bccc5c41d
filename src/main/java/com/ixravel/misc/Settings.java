/*
 * Shows the app settings as nested preference screens inside one activity. The theme is picked
 * from the dark-theme preference before super.onCreate, and the root SettingsFragment is added on
 * first launch. Each sub-screen the user opens is pushed onto the back stack as a new
 * SettingsFragment built from that screen's key. A back-stack listener copies the visible
 * fragment's title to the activity, so the title follows navigation in both directions.
 */
package com.ixravel.misc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.ixravel.R;
import com.ixravel.util.BaseLogoutActivity;
import com.ixravel.util.PrefManager;

public class Settings extends BaseLogoutActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate for the chosen theme to apply.
        if(PrefManager.getInstance(this).isDarkTheme())
            setTheme(R.style.PreferenceThemeDark);
        else
            setTheme(R.style.PreferenceThemeLight);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Show the title of the visible preference screen
                SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.main);
                setTitle(fragment.getTitle());
            }
        });

        // After recreation, the fragment manager restores the current fragment and back stack
        // itself.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("mainPreference");
            if (fragment == null) {
                fragment = SettingsFragment.newInstance("mainPreference");
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Returning true tells the preference library that this activity handled the screen. The
        // key serves as both the fragment tag and the back-stack name, so Back returns to the
        // previous screen.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main, SettingsFragment.newInstance(pref.getKey()), pref.getKey());
        transaction.addToBackStack(pref.getKey());
        transaction.commit();

        return true;
    }
}
