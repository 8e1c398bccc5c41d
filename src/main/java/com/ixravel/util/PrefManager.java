/*
 * Keeps the app's settings in the default SharedPreferences behind one shared instance that
 * getInstance builds from the application context. Lock codes are not stored here: their keys come
 * from getCodeKeyForLockType, and the values go through the lock module's PrefManager. The vault
 * location is the base for the Pictures, Videos and Audio paths, which are rebuilt on each call,
 * so they follow a vault that has moved. Vault home tiles are written as one string by
 * setVaultDisplayedOpts and read back by getVaultDisplayedOpts, so the two must agree on its entry
 * format.
 */
package com.ixravel.util;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_CRASH;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PASSWORD;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PATTERN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN_UNLIMTED_NUMBERS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.ViewConfiguration;

import com.dalsanex.fileutils.FileUtils;
import com.ixravel.R;
import com.ixravel.objects.VaultItem;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's settings over the default SharedPreferences, which the settings screen and the lock
 * module's own PrefManager share: keys that a preference XML persists are read under that key and
 * type, and lock codes go through the lock module.
 */
public class PrefManager {
    /**
     * Lock for the lazy creation in getInstance, so two threads can't each build their own
     * instance.
     */
    private static final Object object = new Object();
    private static PrefManager prefManager;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Store for lock codes: getValueForKey and setValueForKey read and write through it rather
     * than through prefs.
     */
    private final com.ixravel.lockhelper.utils.PrefManager lockPrefs;
    /**
     * Added to the external storage root to give the vault path that getVaultLoc returns until a
     * location is stored.
     */
    private static final String VAULT_SUFFIX = "/ProgramData/Android/Language/.fr";
    private static final String SUPPORT_EMAIL = "support@ixravel.example";
    private static final String KEY_THEME = "themeType", KEY_VAULT = "vaultLoc", KEY_RECOVERY_EMAIL = "recoveryEmail",
            KEY_LEGACY_LOCK_TYPE = "legacyLockType", KEY_LOCK_UPDATE = "needsLockScreenUpdate",
            KEY_VIDEO_PLAYER_PKG = "videoPlayerPackage", KEY_VIDEO_PLAYER_ACT = "videoPlayerActivity",
            KEY_AUDIO_PLAYER_PKG = "audioPlayerPackage", KEY_AUDIO_PLAYER_ACT = "audioPlayerActivity";
    /**
     * Runs in parallel with VAULT_TITLES: index n is tile position n in both arrays.
     * getVaultDisplayedOpts bounds positions by this array's length and then indexes both, so the
     * two must keep the same length and order.
     */
    private static final int[] VAULT_ICONS = {R.drawable.vector_ic_vault_picture, R.drawable.vector_ic_vault_video,
            R.drawable.vector_ic_vault_audio, R.drawable.vector_ic_vault_note, R.drawable.vector_ic_vault_encrypt,
            R.drawable.vector_ic_vault_filemanager, R.drawable.vector_ic_vault_chat, R.drawable.vector_ic_vault_browser,
            R.drawable.vault_message, R.drawable.vector_ic_vault_shield, R.drawable.vector_ic_vault_hazard,
            R.drawable.vector_ic_vault_help};
    private static final int[] VAULT_TITLES = {R.string.pictures, R.string.Videos, R.string.Music, R.string.notes,
            R.string.encrypted_files, R.string.file_manager, R.string.chat, R.string.vbrowser, R.string.sms_and_call_blocker,
            R.string.app_locker_plugin, R.string.hidden_apps, R.string.help};

    /**
     * getInstance passes the application context, so the shared instance never holds an activity.
     */
    public PrefManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        lockPrefs = com.ixravel.lockhelper.utils.PrefManager.getInstance(context);
    }

    public static PrefManager getInstance(Context context) {
        synchronized (object) {
            // Only the first call builds the instance; later calls return it whatever context they
            // pass.
            if (prefManager == null) {
                prefManager = new PrefManager(context.getApplicationContext());
            }
            return prefManager;
        }
    }

    private boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but the in-memory value is visible to the
        // getters at once.
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // --- vault location

    public String getVaultLoc() {
        // With no stored value, the default is rebuilt from the current external storage root, and
        // nothing is saved until setVaultLoc is called.
        return prefs.getString(KEY_VAULT, Environment.getExternalStorageDirectory().getAbsolutePath() + VAULT_SUFFIX);
    }

    public void setVaultLoc(Context context, String path) {
        // The stored path becomes the base for getMyPictures, getMyVideos and getMyAudio.
        putString(KEY_VAULT, path);
    }

    public String getMyPictures() {
        // For example, a vault at /storage/emulated/0/V gives /storage/emulated/0/V/Pictures.
        return getVaultLoc() + File.separator + "Pictures";
    }

    public String getMyVideos() {
        return getVaultLoc() + File.separator + "Videos";
    }

    public String getMyAudio() {
        return getVaultLoc() + File.separator + "Audio";
    }

    // --- setup and lock codes

    public boolean isSetupCompleted() {
        return getBoolean("setupCompleted", false);
    }

    public void completeSetup() {
        putBoolean("setupCompleted", true);
    }

    public static String getCodeKeyForLockType(int lockType) {
        // Maps the lock module's type constants to its storage keys; an unknown type gives null.
        switch (lockType) {
            case LOCK_PATTERN:
                return com.ixravel.lockhelper.utils.PrefManager.KEY_LOCK_PATTERN;
            case LOCK_PIN:
                return com.ixravel.lockhelper.utils.PrefManager.KEY_LOCK_PIN;
            case LOCK_CRASH:
                return com.ixravel.lockhelper.utils.PrefManager.KEY_LOCK_CRASH_PASSWORD;
            case LOCK_PASSWORD:
                return com.ixravel.lockhelper.utils.PrefManager.KEY_LOCK_PASSWORD;
            case LOCK_PIN_UNLIMTED_NUMBERS:
                return com.ixravel.lockhelper.utils.PrefManager.KEY_LOCK_PIN_UNLIMITED_NUMBERS;
        }
        return null;
    }

    public static String getEscapeCodeKeyForLockType(int lockType) {
        String key = getCodeKeyForLockType(lockType);
        // The escape key is the code key with "_escape" appended, so a type with key k gets
        // k_escape; a null key stays null.
        return key == null ? null : key + "_escape";
    }

    public String getValueForKey(String key) {
        return lockPrefs.getLockCode(key);
    }

    public void setValueForKey(String key, String value) {
        lockPrefs.setKeyValue(key, value);
    }

    public String getPin() {
        // The PIN is read under the unlimited-numbers PIN type, not LOCK_PIN.
        return getValueForKey(getCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS));
    }

    public void setPin(String pin) {
        setValueForKey(getCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS), pin);
    }

    public String getEscapePin() {
        return getValueForKey(getEscapeCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS));
    }

    public String getPassword() {
        return getValueForKey(getCodeKeyForLockType(LOCK_PASSWORD));
    }

    public void setPassword(String password) {
        setValueForKey(getCodeKeyForLockType(LOCK_PASSWORD), password);
    }

    /**
     * The first-run lock type, "pin" or "password". It has its own key: the lock module keeps its
     * int type under "locktype". Setting it asks the next login to move it over to the lock module.
     */
    public String getLockType() {
        // Gives the empty string when the first run never set a type.
        return prefs.getString(KEY_LEGACY_LOCK_TYPE, "");
    }

    public void setLockType(String type) {
        // One edit writes the type and raises the update flag together, so needsLockScreenUpdate
        // turns true whenever a type is set.
        prefs.edit().putString(KEY_LEGACY_LOCK_TYPE, type).putBoolean(KEY_LOCK_UPDATE, true).apply();
    }

    public boolean needsLockScreenUpdate() {
        return getBoolean(KEY_LOCK_UPDATE, false);
    }

    public void needsLockScreenUpdate(boolean value) {
        putBoolean(KEY_LOCK_UPDATE, value);
    }

    public boolean shouldUseFingerprint() {
        return getBoolean("fingerprint", false);
    }

    public boolean resetPasswordOnReinstall() {
        return getBoolean("resetOnReinstall", true);
    }

    public String getRecoveryEmail() {
        return prefs.getString(KEY_RECOVERY_EMAIL, "");
    }

    public void setRecoveryEmail(String email) {
        putString(KEY_RECOVERY_EMAIL, email);
    }

    public static boolean isValidEmail(String email) {
        // A null email is rejected before the matcher sees it, and the whole string must match the
        // platform's email pattern.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public Intent getEmailIntent(Context context) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle email addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        return intent;
    }

    public Intent getForgotPasswordEmailIntent() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Forgot passcode");
        return intent;
    }

    // --- themes and auto-lock

    /** The ListPreference "themeType" stores its entry value as a String: 0 light, 1 dark. */
    public int getTheme() {
        // The default "0" gives the light theme; a stored value that isn't a number makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(prefs.getString(KEY_THEME, "0"));
    }

    public void setTheme(int theme) {
        putString(KEY_THEME, String.valueOf(theme));
    }

    public boolean isDarkTheme() {
        // Any value other than 1 counts as light.
        return getTheme() == 1;
    }

    public void changeThemes(Activity activity) {
        // The theme must be set before the activity inflates its views for it to take effect.
        activity.setTheme(isDarkTheme() ? R.style.MyTheme : R.style.MyThemeLight);
    }

    public boolean lockOnScreenOff() {
        return getBoolean("lockOnScreenOff", true);
    }

    public boolean shakeToLogout() {
        return getBoolean("shakeToLogout", false);
    }

    // --- ads, switches, disguise

    public boolean showAds() {
        return getBoolean("showAds", true);
    }

    public void showAds(boolean value) {
        putBoolean("showAds", value);
    }

    public boolean switchers(String key) {
        // Defaults to true, so a switch that was never written reads as on; RootPopup, for
        // example, clears "showRootPop" through the setter below.
        return getBoolean(key, true);
    }

    public void switchers(String key, boolean value) {
        putBoolean(key, value);
    }

    public boolean showDisguise() {
        return getBoolean("showDisguise", true);
    }

    public boolean functionalDisguise() {
        return getBoolean("functionalDisguise", true);
    }

    public void functionalDisguise(boolean value) {
        putBoolean("functionalDisguise", value);
    }

    public int getLongPressTime() {
        // Until a time is set, the system's long-press timeout in milliseconds is used.
        return prefs.getInt("longPressTime", ViewConfiguration.getLongPressTimeout());
    }

    public void setLongPressTime(int millis) {
        prefs.edit().putInt("longPressTime", millis).apply();
    }

    public boolean hideAppIcon() {
        return getBoolean("hideAppIcon", false);
    }

    public void setHideAppIcon(boolean value) {
        putBoolean("hideAppIcon", value);
    }

    public boolean showLockOnHiding() {
        return getBoolean("showLockOnHiding", true);
    }

    // --- vault home tiles, stored as "position!enabled:" per tile in display order

    public ArrayList<VaultItem> getVaultDisplayedOpts(Context context) {
        ArrayList<VaultItem> items = new ArrayList<>();
        boolean[] placed = new boolean[VAULT_ICONS.length];
        // Each stored entry is "position!enabled". For example, the entries "3!false" and "0!true"
        // give the notes tile, disabled, then pictures, and then the loop below appends positions
        // 1, 2 and 4 to 11.
        for (String entry : FileUtils.deserializeToList(prefs.getString("vaultDisplayedOpts", ""))) {
            String[] parts = entry.split("!");
            int position = Integer.parseInt(parts[0]);
            // Positions are range-checked before they index the arrays, and placed drops a second
            // entry for the same tile.
            if (position < 0 || position >= VAULT_ICONS.length || placed[position]) continue;
            VaultItem item = new VaultItem(context.getString(VAULT_TITLES[position]), VAULT_ICONS[position], position);
            item.setEnabled(Boolean.parseBoolean(parts[1]));
            items.add(item);
            placed[position] = true;
        }
        // Tiles missing from the stored string are appended in index order, so an empty preference
        // yields all twelve tiles in their default order.
        for (int position = 0; position < VAULT_ICONS.length; position++) {
            if (!placed[position])
                items.add(new VaultItem(context.getString(VAULT_TITLES[position]), VAULT_ICONS[position], position));
        }
        return items;
    }

    public void setVaultDisplayedOpts(ArrayList<VaultItem> items) {
        StringBuilder sb = new StringBuilder();
        // Each item writes its own entry, so VaultItem.toString(StringBuilder) must produce what
        // getVaultDisplayedOpts parses.
        for (VaultItem item : items) item.toString(sb);
        putString("vaultDisplayedOpts", sb.toString());
    }

    // --- sort orders: menu item ids of the sort sub-menus

    public int getPicturesSortOrder() {
        // The value is a menu item id from the sort sub-menu, and 0 means no choice has been
        // stored.
        return prefs.getInt("picturesSortOrder", 0);
    }

    public void setPicturesSortOrder(int order) {
        prefs.edit().putInt("picturesSortOrder", order).apply();
    }

    public int getPicturesAlbumSortOrder() {
        // Picture albums have no key of their own; they share the folder sort order.
        return getFolderSortOrder();
    }

    public int getVideoSortOrder() {
        return prefs.getInt("videoSortOrder", 0);
    }

    public void setVideoSortOrder(int order) {
        prefs.edit().putInt("videoSortOrder", order).apply();
    }

    public int getFolderSortOrder() {
        return prefs.getInt("folderSortOrder", 0);
    }

    public void setFolderSortOrder(int order) {
        prefs.edit().putInt("folderSortOrder", order).apply();
    }

    // --- players

    public String getDefaultSystemVideoPlayerPackage() {
        // Null until a player is chosen, and again after clearDefaultPlayer.
        return prefs.getString(KEY_VIDEO_PLAYER_PKG, null);
    }

    public String getDefaultSystemVideoPlayerActivity() {
        return prefs.getString(KEY_VIDEO_PLAYER_ACT, null);
    }

    public void setDefaultSystemVideoPlayer(String packageName, String activityName) {
        // Package and activity are written in one edit, so they are set together.
        prefs.edit().putString(KEY_VIDEO_PLAYER_PKG, packageName).putString(KEY_VIDEO_PLAYER_ACT, activityName).apply();
    }

    public String getDefaultSystemAudioPlayerPackage() {
        return prefs.getString(KEY_AUDIO_PLAYER_PKG, null);
    }

    public String getDefaultSystemAudioPlayerActivity() {
        return prefs.getString(KEY_AUDIO_PLAYER_ACT, null);
    }

    public void setDefaultSystemAudioPlayer(String packageName, String activityName) {
        prefs.edit().putString(KEY_AUDIO_PLAYER_PKG, packageName).putString(KEY_AUDIO_PLAYER_ACT, activityName).apply();
    }

    public void clearDefaultPlayer() {
        // All four player keys go in one edit, so neither player is left half cleared.
        prefs.edit().remove(KEY_VIDEO_PLAYER_PKG).remove(KEY_VIDEO_PLAYER_ACT)
                .remove(KEY_AUDIO_PLAYER_PKG).remove(KEY_AUDIO_PLAYER_ACT).apply();
    }

    public boolean continuousAudioPlayback() {
        return getBoolean("continuousAudioPlayback", true);
    }

    // --- media and backup

    /** Asks the media scanner to look at the whole shared storage again. */
    public void scanMedia() {
        // Passes only the storage root, with no MIME types and no completion callback.
        MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()}, null, null);
    }

    public boolean isBackupSetup() {
        // The stored flag is inverted: "needsSetup" defaults to true, so backup counts as set up
        // only once that key is stored as false.
        return !getBoolean("needsSetup", true);
    }

    public boolean isBackupLimitExceeded() {
        return getBoolean("isBackupLimitExceeded", false);
    }
}
