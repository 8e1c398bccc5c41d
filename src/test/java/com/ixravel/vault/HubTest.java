/*
 * Drives the vault's screens as a user would, from the disguised launcher through the PIN lock to
 * the home grid, settings and plugins. Helpers start the launcher as the phone does, hold the logo
 * past the configured long-press time, and follow each started intent with next(), which builds
 * the expected screen from it. setUp() resets the singletons before it takes this test's
 * PrefManager, and tearDown() closes every screen that is left open. The job tests cover what a
 * user does; the rule tests cover what the app keeps to, such as migrations, signatures and
 * reinstalls.
 */
package com.ixravel.vault;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN_UNLIMTED_NUMBERS;
import static com.ixravel.tools.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.R;
import com.ixravel.disguise.Disguise;
import com.ixravel.lockhelper.utils.LockSettings;
import com.ixravel.login.ActivityLogin;
import com.ixravel.misc.ChoosePasswordType;
import com.ixravel.misc.CompleteSetup;
import com.ixravel.misc.Settings;
import com.ixravel.tools.StandIn;
import com.ixravel.util.PrefManager;
import com.ixravel.util.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** A tall screen, so that every tile of the vault home is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class HubTest {
    /**
     * JUnit makes a new instance for each test, so this field holds the application that
     * Robolectric made for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp after the reset, so it points at this test's preferences, not at the previous
     * test's.
     */
    private PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        // Must run before getInstance, or the singleton left over from the previous test would be
        // returned.
        Singletons.reset();
        prefs = PrefManager.getInstance(app);
        // Granted before any screen is built.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
    }

    // ---- helpers

    /** The launcher as the phone starts it: the manifest's MAIN/LAUNCHER entry. */
    private Disguise launcher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // The launcher entry must be an alias whose target is Disguise; any other setup stops
        // every test that uses the launcher here.
        assertEquals(Disguise.class.getName(), info.activityInfo.targetActivity);
        // Built with the same MAIN intent the launcher sends.
        return Robolectric.buildActivity(Disguise.class, main).setup().get();
    }

    private void longPressLogo(Disguise disguise) {
        // Holds the finger 100 ms longer than the configured time, so with a 2000 ms setting it
        // holds 2100 ms, at (10,10) inside the logo view.
        longPress(disguise.findViewById(R.id.toLockTextView), 10, 10, prefs.getLongPressTime() + 100);
    }

    /** The screen that from started last, built as the system would build it. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Takes the oldest queued start off the queue, so calling again returns the next one or
        // null.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    /** Types a code on the PIN screen. */
    private static void enterPin(ActivityLogin login, String code) {
        // The keypad and the OK button live in the fragment held in the R.id.main container.
        View screen = login.getSupportFragmentManager().findFragmentById(R.id.main).getView();
        // Each digit taps the keypad Button whose text is that digit.
        for (char digit : code.toCharArray()) key(screen.findViewById(R.id.keypad), String.valueOf(digit)).performClick();
        screen.findViewById(R.id.ok).performClick();
        idle();
    }

    /** A vault set up with PIN 1234, as the first run leaves it. */
    private void setUpWithPin(String pin, String escape) {
        prefs.completeSetup();
        prefs.setPin(pin);
        prefs.setLockType("pin");
        // An escape code is stored only when one is given, under the key for the unlimited-numbers
        // PIN lock type.
        if (escape != null) prefs.setValueForKey(PrefManager.getEscapeCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS), escape);
        // Creates the Pictures folder inside the vault location.
        new File(prefs.getVaultLoc(), "Pictures").mkdirs();
    }

    /**
     * The unlock screen, reached as a user reaches it: launcher, long press, then the started
     * login screen.
     */
    private ActivityLogin unlockScreen() throws Exception {
        Disguise disguise = launcher();
        longPressLogo(disguise);
        return next(disguise, ActivityLogin.class);
    }

    private Vault vault(boolean caught) {
        // The isCaught extra tells Vault whether to open the home the escape code leads to.
        return Robolectric.buildActivity(Vault.class, new Intent(app, Vault.class).putExtra("isCaught", caught)).setup().get();
    }

    private static RecyclerView tiles(Vault vault) {
        return vault.findViewById(R.id.recyclerView1);
    }

    /**
     * Only laid-out children are searched, which is why the class runs on a tall screen; the match
     * is on the text of each tile's TextView01, and no match fails the test.
     */
    private static int tile(Vault vault, int titleRes) {
        RecyclerView grid = tiles(vault);
        String title = vault.getString(titleRes);
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.widget.TextView text = grid.getChildAt(i).findViewById(R.id.TextView01);
            if (text.getText().toString().equals(title)) return i;
        }
        throw new AssertionError("no tile " + title);
    }

    private static void tap(Vault vault, int titleRes) {
        tiles(vault).getChildAt(tile(vault, titleRes)).performClick();
        idle();
    }

    // ---- jobs

    @Test
    public void firstRunChoosesAPinAndARecoveryAddressAndMakesTheVault() throws Exception {
        Disguise disguise = launcher();
        longPressLogo(disguise);
        ChoosePasswordType choose = next(disguise, ChoosePasswordType.class);
        choose.findViewById(R.id.pinBased).performClick();
        idle();
        // The PIN dialog comes filled in with 8888, which is the PIN that the setup keeps.
        assertEquals("8888", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        // Each press answers the dialog showing at that moment, so these two accept the code and
        // then the dialog that follows it.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // The dialog showing at this point takes the recovery address in its text field.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("me@example.com");
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);

        final CompleteSetup setup = next(choose, CompleteSetup.class);
        // Polls for up to 500 rounds of 20 ms, about ten seconds, while the setup's background
        // work runs.
        waitFor(setup::isFinishing);
        assertTrue(prefs.isSetupCompleted());
        assertEquals("me@example.com", prefs.getRecoveryEmail());
        assertEquals("8888", prefs.getPin());
        for (String folder : new String[]{"Pictures", "Videos", "Audio"})
            assertTrue(new File(prefs.getVaultLoc(), folder).isDirectory());
        // When setup finishes, it starts the launcher screen again.
        assertEquals(Disguise.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRightCodeOpensTheVaultHomeAndAWrongOneDoesNot() throws Exception {
        setUpWithPin("1234", null);
        ActivityLogin login = unlockScreen();
        // A wrong code starts nothing.
        enterPin(login, "9999");
        assertNull(shadowOf(login).getNextStartedActivity());
        enterPin(login, "1234");
        Vault vault = next(login, Vault.class);
        // Vault.isCaught is static, so it shows which home the last opened vault chose.
        assertFalse(Vault.isCaught);
        // The home offers at least twelve tiles.
        assertTrue(tiles(vault).getAdapter().getItemCount() >= 12);
    }

    @Test
    public void theEscapeCodeOpensTheCaughtHome() throws Exception {
        setUpWithPin("1234", "5678");
        ActivityLogin login = unlockScreen();
        // Turned on before the escape code is entered.
        com.ixravel.objects.SingleTon.isSMS = true;
        enterPin(login, "5678");
        Vault vault = next(login, Vault.class);
        assertTrue(Vault.isCaught);
        assertNull("the SMS plugin gets the real code", shadowOf(vault).getNextStartedActivity());

        for (int blocked : new int[]{R.string.chat, R.string.vbrowser, R.string.app_locker_plugin, R.string.hidden_apps}) {
            // Each blocked tile must neither start a screen nor show a dialog.
            tap(vault, blocked);
            assertNull(shadowOf(vault).getNextStartedActivity());
            assertNull(ShadowDialog.getLatestDialog());
        }
        shadowOf(vault).clickMenuItem(R.id.settings);
        shadowOf(vault).clickMenuItem(R.id.cloud);
        // The queue is read from its oldest entry, so null here means neither menu item started
        // anything.
        assertNull(shadowOf(vault).getNextStartedActivity());
        tap(vault, R.string.help);
        // Help in the caught home opens the escape help page, passed in the "ap" extra.
        assertEquals("file:///android_asset/help_escape.html", shadowOf(vault).getNextStartedActivity().getStringExtra("ap"));
    }

    @Test
    public void aForgottenPinIsSentToTheRecoveryAddress() throws Exception {
        setUpWithPin("1234", null);
        prefs.setRecoveryEmail("me@example.com");
        // The server writes the messages it is asked to send into outbox.txt in this temporary
        // folder.
        StandIn server = new StandIn(Files.createTempDirectory("recovery").toFile());
        // Points the app's recovery request at the server's sendpassword.php path.
        System.setProperty("ixravel.recovery.url", server.url() + "apk/sendpassword.php");
        try {
            ActivityLogin login = unlockScreen();
            login.onHelpClicked();
            idle();
            press(DialogInterface.BUTTON_POSITIVE);
            // Waits for the snackbar that confirms the address.
            waitFor(() -> ("Your code was sent to me@example.com").equals(snackbarText(login)));
            assertEquals("me@example.com " + LOCK_PIN_UNLIMTED_NUMBERS + " 1234\n",
                    new String(Files.readAllBytes(new File(server.folder, "outbox.txt").toPath())));
        } finally {
            // Cleared in finally, so later tests don't reach a server that has stopped.
            System.clearProperty("ixravel.recovery.url");
            server.stop();
        }

        // With no recovery address, the help dialog's negative answer opens a chooser instead.
        prefs.setRecoveryEmail("");
        ActivityLogin login = unlockScreen();
        login.onHelpClicked();
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent contact = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
    }

    @Test
    public void eachTileOpensItsSectionAndEditModeKeepsTheOrder() throws Exception {
        setUpWithPin("1234", null);
        Vault vault = vault(false);
        // Pairs each tile title with the class name of the screen that the tile must start.
        Object[][] sections = {
                {R.string.pictures, "com.ixravel.picture.PicsBrowserNew"},
                {R.string.Videos, "com.ixravel.audio.GenericFolderActivity"},
                {R.string.Music, "com.ixravel.audio.GenericFolderActivity"},
                {R.string.notes, "com.ixravel.notes.NotesList"},
                {R.string.file_manager, "com.ixravel.filemanager.FileManager"},
                {R.string.help, "com.ixravel.utils.HelpActivity"}};
        for (Object[] section : sections) {
            tap(vault, (Integer) section[0]);
            assertEquals(section[1], shadowOf(vault).getNextStartedActivity().getComponent().getClassName());
        }
        // From here on, Robolectric throws when a started intent matches no activity.
        shadowOf(app).checkActivities(true);
        tap(vault, R.string.vbrowser);
        // The browser tile shows the fragment tagged lockedapps rather than starting a screen.
        assertNotNull(vault.getSupportFragmentManager().findFragmentByTag("lockedapps"));

        shadowOf(vault).clickMenuItem(R.id.menu_edit);
        // Accepts the dialog that edit mode shows before the tiles can be edited.
        press(DialogInterface.BUTTON_POSITIVE);
        int notesAt = tile(vault, R.string.notes);
        // Tapping Notes in edit mode is what hides that tile, as the new Vault below shows.
        tap(vault, R.string.notes);
        vault.findViewById(R.id.quick_help).performClick();
        idle();
        shadowOf(vault).clickMenuItem(R.id.menu_edit);
        press(DialogInterface.BUTTON_POSITIVE);
        // One item decoration means that the drag support is attached again after the second round
        // of edit mode.
        assertEquals("the tiles can be dragged again", 1, tiles(vault).getItemDecorationCount());
        Vault again = vault(false);
        // A fresh Vault keeps the hidden Notes tile at the same index but INVISIBLE, while
        // Pictures stays visible, so the change outlives the screen.
        assertEquals(View.INVISIBLE, tiles(again).getChildAt(notesAt).getVisibility());
        assertEquals(View.VISIBLE, tiles(again).getChildAt(tile(again, R.string.pictures)).getVisibility());
    }

    @Test
    public void theSettingsScreenOpensItsParts() throws Exception {
        setUpWithPin("1234", null);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The preferences fragment sits in the R.id.main container.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.main);
        // Pairs each preference key with the class name of the screen that clicking it must start.
        String[][] opens = {
                {"cloudBackupOpts", "com.ixravel.backup.BackupSetup"},
                {"localBackupOpts", "com.ixravel.misc.OfflineBackupActivity"},
                {"findMissingFiles", "com.ixravel.misc.FindMissingFiles"},
                {"removeAds", "com.ixravel.misc.HideAds"},
                {"pickDisguise", "com.ixravel.disguise.PickIconForDisguise"},
                {"vaultLocChooser", "com.ixravel.vault.MoveVaultKitKat"}};
        for (String[] open : opens) {
            Preference preference = fragment.findPreference(open[0]);
            assertNotNull(open[0], preference);
            preference.performClick();
            idle();
            // The key is the failure message, so a broken entry names itself.
            assertEquals(open[0], open[1], shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        for (String chooser : new String[]{"contactUs", "shareApp"}) {
            fragment.findPreference(chooser).performClick();
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(chooser, Intent.ACTION_CHOOSER, started.getAction());
            if (chooser.equals("shareApp"))
                assertEquals("text/plain", started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        }
        fragment.findPreference("lockTypePicker").performClick();
        idle();
        // Choosing the lock type shows the fragment tagged lockchooser in place.
        assertNotNull(fragment.getFragmentManager().findFragmentByTag("lockchooser"));
        fragment.findPreference("escapeCodeSetter").performClick();
        assertEquals("com.ixravel.misc.SettingsLockSetupActivity",
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
        androidx.preference.EditTextPreference email = fragment.findPreference("recoveryEmail");
        // callChangeListener runs only the preference's listener, so the check below proves that
        // the listener itself wrote the address into PrefManager.
        email.callChangeListener("new@example.com");
        assertEquals("new@example.com", prefs.getRecoveryEmail());
        prefs.setDefaultSystemVideoPlayer("org.example.player", "org.example.player.Play");
        fragment.findPreference("clearVideoDefaults").performClick();
        // Clearing the defaults removes the stored video player package.
        assertNull(prefs.getDefaultSystemVideoPlayerPackage());
        androidx.preference.SwitchPreferenceCompat reset = fragment.findPreference("resetOnReinstall");
        assertTrue(reset.isChecked());
        reset.performClick();
        // The switch starts checked; clicking it writes TRK01_10 into the vault folder.
        assertTrue(new File(prefs.getVaultLoc(), "TRK01_10").exists());
    }

    @Test
    public void theScreenTurningOffLocksTheVault() throws Exception {
        setUpWithPin("1234", null);
        Vault vault = vault(false);
        // The screen-off broadcast alone must finish the open vault.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(vault.isFinishing());
    }

    @Test
    public void aShakeLocksTheVaultWhenAsked() throws Exception {
        setUpWithPin("1234", null);
        // Turns on shaking to log out before the vault starts, so the vault sees the setting when
        // it starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shakeToLogout", true).apply();
        android.hardware.SensorManager sensors = app.getSystemService(android.hardware.SensorManager.class);
        // An accelerometer is added first so the vault has a sensor to listen to.
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Vault vault = vault(false);
        for (int i = 0; i < 40; i++)
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
                    .newBuilder(accelerometer, new float[]{30f, 0f, 0f}).setTimestamp(i * 25_000_000L).build());
        idle();
        assertTrue(vault.isFinishing());
        Singletons.closeScreens();
        // Once closeScreens has run, no sensor listener may remain.
        assertTrue("a closed screen still listens", shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void withTheDisguiseOffTheLauncherGoesStraightToTheLock() throws Exception {
        setUpWithPin("1234", null);
        // With the disguise off, the launcher must finish at once and start the login screen.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showDisguise", false).apply();
        Disguise disguise = launcher();
        assertTrue(disguise.isFinishing());
        next(disguise, ActivityLogin.class);
    }

    @Test
    public void theLauncherScreenChangesTheVolumes() throws Exception {
        setUpWithPin("1234", null);
        Disguise disguise = launcher();
        // Waits 600 ms of looper time before the seek bar is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        SeekBar music = disguise.findViewById(R.id.music_seek);
        assertNotNull(music);
        music.setProgress(3);
        ((SeekBar.OnSeekBarChangeListener) disguise).onProgressChanged(music, 3, true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // ---- rules

    @Test
    public void aNewThemeRestartsTheAppOnIt() throws Exception {
        setUpWithPin("1234", null);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.main);
        androidx.preference.ListPreference theme = fragment.findPreference("themeType");
        // Theme value "1" is stored and must restart the app.
        theme.callChangeListener("1");
        assertEquals(1, prefs.getTheme());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Disguise.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK makes the restart replace the whole task, so no screen drawn in the old theme
        // stays behind.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aLockKeptAcrossAReinstallIsRestoredWithoutAnEscapeCode() throws Exception {
        setUpWithPin("1234", null);
        // Writes the lock that the reinstall switch can keep.
        LockSettings.setupLockScreen(app, LOCK_PIN_UNLIMTED_NUMBERS);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.main);
        androidx.preference.SwitchPreferenceCompat reset = fragment.findPreference("resetOnReinstall");
        File vaultFolder = new File(prefs.getVaultLoc());
        File moved = new File(vaultFolder.getParentFile(), "moved");
        // Moves the vault folder away, so that the lock cannot be written when the switch is
        // clicked.
        assertTrue(vaultFolder.renameTo(moved));
        reset.performClick();
        assertTrue("a lock that could not be written is not kept", reset.isChecked());
        // With the folder back, the same click can write the lock, and the switch turns off.
        assertTrue(moved.renameTo(vaultFolder));
        reset.performClick();
        assertFalse(reset.isChecked());
        // commit clears the default preferences synchronously before the setup screen is built.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        ChoosePasswordType choose = Robolectric.buildActivity(ChoosePasswordType.class).setup().get();
        // With the preferences gone, the setup screen must go straight to CompleteSetup and bring
        // the old PIN of 1234 back.
        assertEquals(CompleteSetup.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1234", prefs.getPin());
    }

    @Test
    public void aLegacyLockTypeIsMigratedAndAPrefixEscapeCodeCleared() throws Exception {
        // The escape code 12 is a prefix of the PIN 1234.
        setUpWithPin("1234", "12");
        // Reaching the unlock screen is enough to run the migration.
        unlockScreen();
        assertEquals(LOCK_PIN_UNLIMTED_NUMBERS, LockSettings.getChosenLockType(app));
        assertFalse(prefs.needsLockScreenUpdate());
        assertNull(LockSettings.getLockCode(app, PrefManager.getEscapeCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS)));
    }

    @Test
    public void theLockCodesGoOnlyToPluginsSignedLikeTheApp() throws Exception {
        setUpWithPin("1234", null);
        // This app is signed "aa", and the other package is signed "bb".
        signApp("aa");
        String[] plugins = {"android.intent.action.SMS_HIDER", "android.intent.action.APP_LOCKER"};
        installApp("org.example.other", "bb", plugins);
        Vault vault = vault(false);
        tap(vault, R.string.sms_and_call_blocker);
        tap(vault, R.string.app_locker_plugin);
        // A plugin with another signature gets nothing, so neither tap started a screen.
        assertNull(shadowOf(vault).getNextStartedActivity());
        // A second package signed "aa" answers the same actions.
        installApp("org.example.plugins", "aa", plugins);
        for (int tile : new int[]{R.string.sms_and_call_blocker, R.string.app_locker_plugin}) {
            tap(vault, tile);
            Intent plugin = shadowOf(vault).getNextStartedActivity();
            // Each plugin intent names the matching package explicitly and carries the PIN as
            // passcode.
            assertEquals("org.example.plugins", plugin.getPackage());
            assertEquals("1234", plugin.getStringExtra("passcode"));
        }

        // leaving the settings broadcasts the codes only to holders of the plugins' permission
        java.util.List<Intent> received = received("com.ixravel.app.hideicon");
        org.robolectric.android.controller.ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        // Pausing the settings screen is what sends the codes.
        settings.pause();
        idle();
        // Without the plugin permission, the app's own receiver hears nothing.
        assertTrue(received.isEmpty());
        shadowOf(app).grantPermissions(com.ixravel.utils.Utils.PLUGIN_PERMISSION);
        // Resumed and paused again, so a second broadcast goes out after the grant.
        settings.resume().pause();
        idle();
        assertEquals("1234", received.get(0).getStringExtra("pin"));
    }

    @Test
    public void theVaultMovesIntoAFolderThatHoldsOtherFiles() throws Exception {
        setUpWithPin("1234", null);
        File note = new File(prefs.getVaultLoc(), "Notes/a.txt");
        note.getParentFile().mkdirs();
        // A file already in the vault, which must arrive at the new location.
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        final File target = new File(android.os.Environment.getExternalStorageDirectory(), "Target");
        target.mkdirs();
        // The target folder already holds a file of its own.
        Files.write(new File(target, "other.txt").toPath(), new byte[]{4});
        MoveVault move = Robolectric.buildActivity(MoveVault.class).setup().get();
        move.findViewById(R.id.button1).performClick();
        // Answers the folder picker that button1 started, with the target path as the result
        // intent's action.
        shadowOf(move).receiveResult(shadowOf(move).getNextStartedActivity(), Activity.RESULT_OK, new Intent(target.getAbsolutePath()));
        move.findViewById(R.id.button2).performClick();
        // Waits until the vault location lies under the target folder, for up to about ten
        // seconds.
        waitFor(() -> prefs.getVaultLoc().startsWith(target.getAbsolutePath()));
        assertTrue(new File(prefs.getVaultLoc(), "Notes/a.txt").exists());
    }
}
