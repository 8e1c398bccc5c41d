/*
 * Lists launchable apps with a tick for each hidden one and turns a tick into disabling or
 * enabling the package. load builds a map from a shown label to a package name. Its values fill
 * packages and its keys fill the rows, so position i in both refers to one app. A tap passes the
 * row's new tick to setHidden. setHidden changes the package's state first and records the package
 * in the preference set only when that call succeeds. When it fails, the tick is put back.
 */
package com.ixravel.apps;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixravel.R;
import com.ixravel.util.ActivityLogout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * The phone's launchable apps; a ticked app is hidden. Hiding disables the app through the
 * package manager, which needs the phone's root access; showing enables it again. Hidden apps stay
 * listed, from the set kept in the preferences, so they can be shown again.
 */
public class HiddenAppsParent extends ActivityLogout {
    /**
     * Preference key of the string set holding the package names this screen has hidden.
     */
    private static final String KEY_HIDDEN = "hiddenApps";
    /**
     * Package names parallel to the list's rows, in the same order as the labels.
     */
    private final ArrayList<String> packages = new ArrayList<>();
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hidden_apps);
        setTitle(R.string.hidden_apps);
        list = findViewById(R.id.listView1);
        load();
        // The ListView toggles the tick before this listener runs, so isItemChecked gives the new
        // state: ticked means hide.
        list.setOnItemClickListener((parent, view, position, id) -> setHidden(position, list.isItemChecked(position)));
    }

    private Set<String> hidden() {
        // A copy, empty when nothing is stored, so callers can edit it. The set that getStringSet
        // returns must not be changed in place.
        return new HashSet<>(PreferenceManager.getDefaultSharedPreferences(this).getStringSet(KEY_HIDDEN, Collections.<String>emptySet()));
    }

    /** The launchable apps and the hidden ones, by label. */
    private void load() {
        PackageManager pm = getPackageManager();
        // Keys are the label, a line break, then the package. Rows show the package under its
        // label, two apps with one label both stay, and the map sorts by label ignoring case.
        TreeMap<String, String> byLabel = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Only launcher activities are listed, and this app's own package is skipped. Disabled
        // apps drop out of this query, which is why the second loop adds them.
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
            if (!info.activityInfo.packageName.equals(getPackageName()))
                byLabel.put(info.loadLabel(pm) + "\n" + info.activityInfo.packageName, info.activityInfo.packageName);
        for (String pkg : hidden()) {
            try {
                // MATCH_DISABLED_COMPONENTS lets a disabled package still be found by name.
                ApplicationInfo app = pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS);
                byLabel.put(pm.getApplicationLabel(app) + "\n" + pkg, pkg);
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since it was hidden
            }
        }
        packages.clear();
        // Values come in key order, so packages lines up with the keySet rows given to the
        // adapter.
        packages.addAll(byLabel.values());
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<>(byLabel.keySet())));
        Set<String> hidden = hidden();
        for (int i = 0; i < packages.size(); i++)
            list.setItemChecked(i, hidden.contains(packages.get(i)));
    }

    private void setHidden(int position, boolean hide) {
        String pkg = packages.get(position);
        try {
            // A disabled package is set to DISABLED_USER, a shown one back to ENABLED, with no
            // flags.
            getPackageManager().setApplicationEnabledSetting(pkg, hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        } catch (SecurityException e) {
            // Puts the row's tick back so it matches the app's real state. The preference set is
            // left as it was.
            list.setItemChecked(position, !hide);
            Toast.makeText(this, R.string.root_needed, Toast.LENGTH_LONG).show();
            return;
        }
        // Works on a fresh copy, then writes it back; apply saves asynchronously.
        Set<String> hidden = hidden();
        if (hide)
            hidden.add(pkg);
        else
            hidden.remove(pkg);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putStringSet(KEY_HIDDEN, hidden).apply();
    }
}
