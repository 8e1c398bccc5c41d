/*
 * Robolectric tests drive the app's disguise screens (the calculator, the currency converter, the
 * joke viewer, the icon picker and the reinstate screen) and check what each does for the user and
 * how each hands over to the vault, the login or a plugin. Before every test, setUp resets
 * Singletons, completes setup with PIN 1234 as a pin lock, grants storage write permission, starts
 * a StandIn and points the jokes and rates URLs at it; tearDown closes screens, stops it and
 * clears both properties. Launcher entries are read and set by alias through the package manager,
 * and started activities are read back from each screen's shadow.
 */
package com.ixravel.disguise;

import static com.ixravel.tools.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.R;
import com.ixravel.dialogfragments.PermissionAskWriteStorage;
import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.login.ActivityLogin;
import com.ixravel.misc.RemoteHide;
import com.ixravel.tools.StandIn;
import com.ixravel.util.PrefManager;
import com.ixravel.util.Singletons;
import com.ixravel.utils.Utils;
import com.ixravel.vault.Vault;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisguisesTest {
    /**
     * The Robolectric application behind prefs, the package manager checks and the permission
     * grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PrefManager prefs;
    private StandIn server;

    @Before
    public void setUp() throws Exception {
        // Reset runs before PrefManager.getInstance, so the prefs every test configures are
        // fetched after whatever Singletons holds has been reset.
        Singletons.reset();
        prefs = PrefManager.getInstance(app);
        prefs.completeSetup();
        // PIN 1234 is the code the tests type into the calculator and the value the plugin test
        // expects in its pin extra.
        prefs.setPin("1234");
        prefs.setLockType("pin");
        // Granted up front; the disguise-off test denies it again to reach the storage prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the jokes and rates servers' stand-in, in its own process
        server = new StandIn(Files.createTempDirectory("servers").toFile());
        // The jokes URL points at a path under the server and the rates URL at its root; both are
        // set before any test builds a screen.
        System.setProperty("ixravel.jokes.url", server.url() + "jokes/disguise.php");
        System.setProperty("ixravel.rates.url", server.url());
    }

    @After
    public void tearDown() throws InterruptedException {
        Singletons.closeScreens();
        server.stop();
        // System properties are JVM-wide, so they are cleared here to keep later tests from seeing
        // this server's URLs.
        System.clearProperty("ixravel.jokes.url");
        System.clearProperty("ixravel.rates.url");
    }

    /**
     * Clicks each key label in turn on the calculator's grid and returns what the current display
     * shows afterwards; for example, keys 7, x, 6, = leave 42.
     */
    private static String type(CalculatorDisguise calculator, String... keys) {
        for (String k : keys) key(calculator.findViewById(R.id.gridLayout), k).performClick();
        return ((TextView) calculator.findViewById(R.id.current)).getText().toString();
    }

    /**
     * True only for COMPONENT_ENABLED_STATE_ENABLED; a component still at its default state counts
     * as not enabled here, whatever the manifest declares.
     */
    private boolean enabled(String alias) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + "." + alias))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Sets the alias's state explicitly, with DONT_KILL_APP, so a test can start from a known mix
     * of enabled entries.
     */
    private void setEnabled(String alias, boolean on) {
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, app.getPackageName() + "." + alias),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Pops the next started intent off the activity's shadow and returns its target class name;
     * getNextStartedActivity returns null when nothing was started, so this then throws a
     * NullPointerException.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    // ---- jobs

    @Test
    public void theCalculatorCalculatesAndOpensTheVaultOnThePin() {
        // Stores 999 as the escape code under the key for lock type 5, so typing 999 later must
        // open the vault with isCaught set.
        prefs.setValueForKey(PrefManager.getEscapeCodeKeyForLockType(5), "999");
        CalculatorDisguise calculator = Robolectric.buildActivity(CalculatorDisguise.class).setup().get();
        // Each sum ends with = and is followed by AC, so the next one starts on a cleared display.
        assertEquals("42", type(calculator, "7", "x", "6", "="));
        type(calculator, "AC");
        assertEquals("4", type(calculator, "8", "÷", "2", "="));
        type(calculator, "AC");
        assertEquals("3", type(calculator, "1", "+", "2", "="));
        type(calculator, "AC");
        // An operator with no second operand leaves the display at 5- after = instead of computing
        // anything.
        assertEquals("5-", type(calculator, "5", "-", "="));
        type(calculator, "AC");
        // Typing the PIN's four digits is enough to start the vault; no = is pressed.
        type(calculator, "1", "2", "3", "4");
        Intent vault = shadowOf(calculator).getNextStartedActivity();
        assertEquals(Vault.class.getName(), vault.getComponent().getClassName());
        // The default is true, so a missing extra makes this assertion fail rather than pass.
        assertFalse(vault.getBooleanExtra("isCaught", true));

        // The escape code gives a vault intent with isCaught true; the default false makes a
        // missing extra fail here too.
        type(calculator, "AC", "9", "9", "9");
        assertTrue(shadowOf(calculator).getNextStartedActivity().getBooleanExtra("isCaught", false));
    }

    @Test
    public void theCurrencyConverterConvertsAtTheServersRate() throws Exception {
        // Entering 2 and pressing the convert button must fill editText2 with a value starting
        // 166.4; waitFor is handed the check because the value depends on the rates server's
        // answer.
        final YahooFinance converter = Robolectric.buildActivity(YahooFinance.class).setup().get();
        ((EditText) converter.findViewById(R.id.editText1)).setText("2");
        converter.findViewById(R.id.imageButton1).performClick();
        waitFor(() -> ((EditText) converter.findViewById(R.id.editText2)).getText().toString().startsWith("166.4"));

        // A long press on the toolbar leaves the disguise for ActivityLogin; idle() is called
        // before the started activity is read.
        converter.findViewById(R.id.toolbar1).performLongClick();
        idle();
        assertEquals(ActivityLogin.class.getName(), started(converter));
    }

    @Test
    public void theJokesComeFromTheServerOneAfterAnother() throws Exception {
        // The first joke's category is Computers and a click on the joke area brings the next,
        // Animals, so jokes are shown in the order the server gives them.
        final JokeOfTheDay jokes = Robolectric.buildActivity(JokeOfTheDay.class).setup().get();
        final TextView category = jokes.findViewById(R.id.textView1);
        waitFor(() -> category.getText().toString().equals("Computers"));
        jokes.findViewById(R.id.linearLayout1).performClick();
        waitFor(() -> category.getText().toString().equals("Animals"));
        jokes.findViewById(R.id.toolbar1).performLongClick();
        idle();
        assertEquals(ActivityLogin.class.getName(), started(jokes));
    }

    @Test
    public void aDisguiseIsPreviewedThenActivatedAndOnlyItsEntryStays() throws Exception {
        // Row 1 of the icon list is the calculator; its button1 previews the disguise and button2
        // activates it.
        PickIconForDisguise pick = Robolectric.buildActivity(PickIconForDisguise.class).setup().get();
        RecyclerView list = pick.findViewById(R.id.recyclerView1);
        View calculatorRow = list.getLayoutManager().findViewByPosition(1);
        calculatorRow.findViewById(R.id.button1).performClick();
        Intent preview = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertTrue(preview.getBooleanExtra("preview", false));
        // The preview targets the CalculatorDisguiseEntryPreview alias, not the class itself, and
        // carries preview true.
        assertEquals(app.getPackageName() + ".CalculatorDisguiseEntryPreview", preview.getComponent().getClassName());

        calculatorRow.findViewById(R.id.button2).performClick();
        Intent activate = shadowOf(pick).getNextStartedActivityForResult().intent;
        // The activation intent is fed to a real CalculatorDisguise; typing the PIN finishes it,
        // and its result intent goes back to the picker, which then switches the launcher entries.
        CalculatorDisguise calculator = Robolectric.buildActivity(CalculatorDisguise.class, activate).setup().get();
        type(calculator, "1", "2", "3", "4");
        assertTrue(calculator.isFinishing());
        shadowOf(pick).receiveResult(activate, Activity.RESULT_OK, shadowOf(calculator).getResultIntent());
        idle();
        // After activation, only the calculator's default entry is enabled among the three aliases
        // checked.
        assertTrue(enabled("CalculatorDisguiseEntryDefault"));
        assertFalse(enabled("AudioDisguiseEntryDefault"));
        assertFalse(enabled("JokesDisguiseEntryDefault"));
    }

    @Test
    public void reinstatingTheIconBringsBackTheDefaultEntry() {
        // Starts with the jokes entry on and the audio entry off; merely building
        // ReinstateIconActivity flips both back and starts Disguise.
        setEnabled("AudioDisguiseEntryDefault", false);
        setEnabled("JokesDisguiseEntryDefault", true);
        ReinstateIconActivity reinstate = Robolectric.buildActivity(ReinstateIconActivity.class).setup().get();
        assertTrue(enabled("AudioDisguiseEntryDefault"));
        assertFalse(enabled("JokesDisguiseEntryDefault"));
        assertEquals(Disguise.class.getName(), started(reinstate));
    }

    @Test
    public void picturesSharedFromAnotherAppMoveIntoAChosenAlbumAfterTheCalculatorsLock() throws Exception {
        // The Trip album is created under my pictures before sharing, so it can be chosen in the
        // folder dialog.
        new File(prefs.getMyPictures(), "Trip").mkdirs();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // With the calculator entry enabled, RemoteHide must ask CalculatorDisguise for the lock.
        setEnabled("CalculatorDisguiseEntryDefault", true);

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // An ACTION_SEND of a jpeg file URI, as another app would send it.
        RemoteHide hide = Robolectric.buildActivity(RemoteHide.class, share).setup().get();
        Intent lock = shadowOf(hide).getNextStartedActivityForResult().intent;
        assertEquals(CalculatorDisguise.class.getName(), lock.getComponent().getClassName());
        CalculatorDisguise calculator = Robolectric.buildActivity(CalculatorDisguise.class, lock).setup().get();
        type(calculator, "1", "2", "3", "4");
        // Only the calculator's result code is passed back, with no data intent.
        shadowOf(hide).receiveResult(lock, shadowOf(calculator).getResultCode(), null);
        idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        // After item 1 of the first dialog a folders dialog opens, and item 0 of it is picked.
        AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
        folders.getListView().performItemClick(null, 0, 0);
        idle();
        // Picking an item may or may not close the folders dialog, so the positive button is
        // pressed only when it still shows.
        if (folders.isShowing()) {
            folders.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // The moved photo is stored in Trip under the name HIPEncoder.encodeName gives a.jpg, and
        // the original under DCIM must be gone.
        final File moved = new File(prefs.getMyPictures(), "Trip/" + HIPEncoder.encodeName("a.jpg"));
        waitFor(moved::exists);
        assertFalse(photo.exists());
    }

    // ---- the rules the disguises rest on

    @Test
    public void theLockCodesGoOnlyToAPluginSignedLikeTheApp() throws Exception {
        // Telephony is reported as present before the picker is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The app is signed aa while the first installed package offering the plugin activity is
        // signed bb.
        signApp("aa");
        installApp("org.example.other", "bb", "com.ixravel.app.hideiconactivity");
        PickIconForDisguise pick = Robolectric.buildActivity(PickIconForDisguise.class).setup().get();
        RecyclerView list = pick.findViewById(R.id.recyclerView1);
        // The list is measured and laid out at 1080 by 9000 so that row 3, the no-icon option, has
        // a view to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 9000);
        View noIconRow = list.getLayoutManager().findViewByPosition(3);
        // With only the bb-signed package present, button1 starts a single ACTION_VIEW intent and
        // nothing else, so no codes go out.
        noIconRow.findViewById(R.id.button1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(pick).getNextStartedActivity().getAction());
        assertNull(shadowOf(pick).getNextStartedActivity());

        // A package signed aa like the app now offers the same activity; button2 starts it by
        // package with the PIN as its pin extra.
        installApp("org.example.plugin", "aa", "com.ixravel.app.hideiconactivity");
        noIconRow.findViewById(R.id.button2).performClick();
        Intent plugin = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals("org.example.plugin", plugin.getPackage());
        assertEquals("1234", plugin.getStringExtra("pin"));

        // the broadcast of the codes reaches a receiver only with the plugins' permission
        List<Intent> received = received("com.ixravel.app.hideicon");
        // The same hideAppIcon result is delivered twice: without the plugin permission the
        // receiver gets nothing, and after Utils.PLUGIN_PERMISSION is granted it gets the pin.
        Intent hidden = new Intent().putExtra("hideAppIcon", true);
        shadowOf(pick).receiveResult(plugin, Activity.RESULT_OK, hidden);
        idle();
        assertTrue(received.isEmpty());
        shadowOf(app).grantPermissions(Utils.PLUGIN_PERMISSION);
        shadowOf(pick).receiveResult(plugin, Activity.RESULT_OK, hidden);
        idle();
        assertEquals("1234", received.get(0).getStringExtra("pin"));
    }

    @Test
    public void withTheDisguiseOffTheStoragePromptAndTheRemoteHideLoginKeepTheScreen() {
        // showDisguise is turned off in the default shared preferences and storage write is
        // denied, so Disguise stays open and adds a PermissionAskWriteStorage fragment tagged ask
        // permission.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showDisguise", false).commit();
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Disguise asking = Robolectric.buildActivity(Disguise.class).setup().get();
        assertFalse(asking.isFinishing());
        assertTrue(asking.getSupportFragmentManager().findFragmentByTag("ask permission") instanceof PermissionAskWriteStorage);

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permission back and fromRemoteHide set, Disguise stays open and starts a login for
        // result; only the RESULT_OK answer finishes it, and it passes RESULT_OK on to its caller.
        Disguise remote = Robolectric.buildActivity(Disguise.class, new Intent().putExtra("fromRemoteHide", true)).setup().get();
        assertFalse(remote.isFinishing());
        Intent login = shadowOf(remote).getNextStartedActivityForResult().intent;
        shadowOf(remote).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(remote.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(remote).getResultCode());
    }

    @Test
    public void aJokeStillLoadingWhenTheScreenTurnsIsFetchedAgain() throws Exception {
        // recreate() rebuilds the screen right after setup, so the first fetch may still be
        // running; the new screen must still end with a non-empty category.
        JokeOfTheDay turned = Robolectric.buildActivity(JokeOfTheDay.class).setup().recreate().get();
        final TextView category = turned.findViewById(R.id.textView1);
        waitFor(() -> category.getText().length() > 0);
    }
}
