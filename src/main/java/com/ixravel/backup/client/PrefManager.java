package com.ixravel.backup.client;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The backup's settings, in the app's default preferences beside the app's own, which it shares:
 * the vault's place, whether ads show and whether the backup limit is reached.
 */
public class PrefManager extends com.ixravel.util.PrefManager {
    /** The free cloud space, in bytes: 200 MiB. */
    public static final long FREE_BACKUP_LIMIT = 209715200L;
    private final SharedPreferences prefs;

    public PrefManager(Context context) {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** True until the backup has been set up, and again once the saved sign-in no longer works. */
    public boolean needsSetup() {
        return prefs.getBoolean("needsSetup", true);
    }

    public void needsSetup(boolean value) {
        prefs.edit().putBoolean("needsSetup", value).apply();
    }

    public boolean isBackupDisabled() {
        return prefs.getBoolean("isBackupDisabled", false);
    }

    public void isBackupDisabled(boolean value) {
        prefs.edit().putBoolean("isBackupDisabled", value).apply();
    }

    public boolean backupOnWifiOnly() {
        return prefs.getBoolean("backupOnWifiOnly", true);
    }

    public void backupOnWifiOnly(boolean value) {
        prefs.edit().putBoolean("backupOnWifiOnly", value).apply();
    }

    public long backupSizeLimit() {
        return prefs.getLong("backupSizeLimit", FREE_BACKUP_LIMIT);
    }

    public void setBackupSizeLimit(long bytes) {
        prefs.edit().putLong("backupSizeLimit", bytes).apply();
    }

    public void setBackupLimitExceeded(boolean value) {
        prefs.edit().putBoolean("isBackupLimitExceeded", value).apply();
    }

    /** The albums left out of the backup, as "<Pictures|Videos|Audio>/<album>". */
    public String[] getExcludedfoldersFromBackup() {
        return prefs.getStringSet("excludedFromBackup", new HashSet<String>()).toArray(new String[0]);
    }

    public void setExcludedfoldersFromBackup(Set<String> folders) {
        prefs.edit().putStringSet("excludedFromBackup", new HashSet<>(folders)).apply();
    }

    public void setLastRun(long time) {
        prefs.edit().putLong("lastRun", time).apply();
    }
}
