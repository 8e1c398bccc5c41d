/*
 * Robolectric tests that drive every kind of lock screen through two hosts and check what each one
 * reports. The first host is the setup activity: it asks for a code twice, then finishes with the
 * storage key and saves the type and code in the lock preferences. The second is a login host: it
 * stays on the screen and records the fragment's success and failure callbacks. A shared helper
 * types a code the way each screen takes it, with keypad clicks, a dragged pattern, or a text
 * field and OK. Singletons are reset before each test and screens are closed after it.
 */
package com.ixravel.lockhelper;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_CRASH;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PASSWORD;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PATTERN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PIN_UNLIMTED_NUMBERS;
import static com.ixravel.tools.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixravel.R;
import com.ixravel.lockhelper.utils.BaseFragment;
import com.ixravel.lockhelper.utils.LockScreenFragmentGetter;
import com.ixravel.lockhelper.utils.LockScreenInterface;
import com.ixravel.misc.SettingsLockSetupActivity;
import com.ixravel.util.PrefManager;
import com.ixravel.util.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The lock package's own PrefManager, fully qualified because com.ixravel.util.PrefManager is
     * imported under the short name; the assertions read the stored lock type and codes from it.
     */
    private com.ixravel.lockhelper.utils.PrefManager lockPrefs;

    @Before
    public void setUp() throws Exception {
        // The reset runs before getInstance, so the preferences fetched next start from this
        // test's state rather than from a previous test's.
        Singletons.reset();
        lockPrefs = com.ixravel.lockhelper.utils.PrefManager.getInstance(context);
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
    }

    /** The lock screen as SettingsFragment starts it to set a code. */
    private static SettingsLockSetupActivity setup(int type, String key) {
        // The launch intent carries both the lock type and the storage key the code should be
        // saved under; setup() then runs the activity up to resumed, so its lock fragment is
        // already in place.
        Intent intent = SettingsLockSetupActivity.getSetupLaunchIntent(RuntimeEnvironment.getApplication(), type, key);
        return Robolectric.buildActivity(SettingsLockSetupActivity.class, intent).setup().get();
    }

    /** Hosts the lock screen the way ActivityLogin does, which stays on it after a wrong code. */
    public static class LoginHost extends AppCompatActivity implements LockScreenInterface {
        boolean unlocked, failed;
        String key;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.frame);
            // The type defaults to 0 when the extra is absent; login() always sets it.
            int type = getIntent().getIntExtra("type", 0);
            // The fragment gets both the regular code key and the escape code key for the type,
            // which lets either stored code unlock and be reported by its key.
            BaseFragment fragment = LockScreenFragmentGetter.getLockScreenFragment(this, getIntent().getExtras(),
                    PrefManager.getCodeKeyForLockType(type), PrefManager.getEscapeCodeKeyForLockType(type));
            // commitNow attaches the fragment synchronously, so screen() finds its view as soon as
            // setup() returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.main, fragment).commitNow();
        }

        @Override
        public void onSuccess(String storageKeyUsed) {
            unlocked = true;
            // This stays null when the unlock did not come from a typed code, as the fingerprint
            // test asserts.
            key = storageKeyUsed;
        }

        @Override
        public void onFailure() {
            failed = true;
        }

        @Override
        public void onHelpClicked() {
        }
    }

    private static LoginHost login(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginHost.class).putExtra("type", type);
        return Robolectric.buildActivity(LoginHost.class, intent).setup().get();
    }

    private static View screen(AppCompatActivity activity) {
        // Both hosts place the lock fragment in R.id.main, so this lookup serves setup and login
        // alike.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main).getView();
    }

    /** Types a code the way each lock screen takes it. */
    private static void enter(AppCompatActivity activity, int type, String code) {
        View screen = screen(activity);
        // A fixed-length PIN gets only digit clicks and no OK, so that screen must act on the
        // digits alone. The unlimited PIN also needs the OK click.
        if (type == LOCK_PIN || type == LOCK_PIN_UNLIMTED_NUMBERS) {
            for (char digit : code.toCharArray()) key(screen.findViewById(R.id.keypad), String.valueOf(digit)).performClick();
            if (type == LOCK_PIN_UNLIMTED_NUMBERS) screen.findViewById(R.id.ok).performClick();
        } else if (type == LOCK_PATTERN) {
            // The touchable pattern view is the first child of the R.id.pattern container.
            View pattern = ((ViewGroup) screen.findViewById(R.id.pattern)).getChildAt(0);
            long time = SystemClock.uptimeMillis();
            for (int i = 0; i < code.length(); i++) {
                // Digits 1 to 9 map to dots 0 to 8 in row-major order on a 3×3 grid.
                int dot = code.charAt(i) - '1';
                // This gives the centre of the dot's cell. For '8', dot 7 is column 1 and row 2,
                // so x = width·3/6 and y = height·5/6.
                float x = pattern.getWidth() * (2 * (dot % 3) + 1) / 6f, y = pattern.getHeight() * (2 * (dot / 3) + 1) / 6f;
                int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
                // Every event shares one timestamp. The first point is a DOWN and each later point
                // is a MOVE along the gesture.
                pattern.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
                // An UP at the last dot ends the gesture, which is what hands the pattern to the
                // screen.
                if (i == code.length() - 1) pattern.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        } else {
            // The crash lock gets a long click on its message before the code goes into the same
            // text field and OK path as the password.
            if (type == LOCK_CRASH) screen.findViewById(R.id.message).performLongClick();
            ((EditText) screen.findViewById(R.id.code)).setText(code);
            screen.findViewById(R.id.ok).performClick();
        }
    }

    /**
     * A setup counts as done only when the activity is finishing with RESULT_OK. The storage key
     * comes back in the "key" extra.
     */
    private static String reportedKey(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("key");
    }

    /**
     * TYPES and CODES are parallel: index i pairs a type with its code. "14789" traces the left
     * column downward and then the bottom row.
     */
    private static final int[] TYPES = {LOCK_PIN, LOCK_PIN_UNLIMTED_NUMBERS, LOCK_PASSWORD, LOCK_PATTERN, LOCK_CRASH};
    private static final String[] CODES = {"1234", "9876543", "open sesame", "14789", "crash42"};

    @Test
    public void setsEachKindOfLockWithTheCodeTypedTwice() {
        for (int i = 0; i < TYPES.length; i++) {
            String key = PrefManager.getCodeKeyForLockType(TYPES[i]);
            SettingsLockSetupActivity activity = setup(TYPES[i], key);
            // The help button is hidden during setup, while the login screen shows it.
            assertEquals(View.INVISIBLE, screen(activity).findViewById(R.id.help).getVisibility());

            enter(activity, TYPES[i], CODES[i]);
            // One entry is not enough: setup waits for the repeat before it finishes.
            assertFalse(activity.isFinishing());
            enter(activity, TYPES[i], CODES[i]);

            assertEquals(key, reportedKey(activity));
            // Finishing a setup also records which lock type is active.
            assertEquals(TYPES[i], lockPrefs.getLockType());
            assertEquals(CODES[i], lockPrefs.getLockCode(key));
        }
    }

    @Test
    public void unlocksWithEachKindOfLockAndShakesOnAWrongCode() {
        for (int i = 0; i < TYPES.length; i++) {
            String key = PrefManager.getCodeKeyForLockType(TYPES[i]);
            lockPrefs.setLockCode(TYPES[i], key, CODES[i]);
            LoginHost activity = login(TYPES[i]);
            assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.help).getVisibility());

            // The pattern gets "123", the top row, as a wrong code. Every other type gets "5555",
            // which matches none of the CODES.
            enter(activity, TYPES[i], TYPES[i] == LOCK_PATTERN ? "123" : "5555");
            assertTrue(activity.failed);
            assertFalse(activity.unlocked);
            // The shake shows up as an animation set on the fragment's root view.
            assertNotNull(screen(activity).getAnimation());

            // The same host takes the right code after a wrong one, since login stays on the
            // screen.
            enter(activity, TYPES[i], CODES[i]);
            assertTrue(activity.unlocked);
            assertEquals(key, activity.key);
        }
    }

    @Test
    public void theEscapeCodeUnlocksAndReportsItsKey() {
        String escapeKey = PrefManager.getEscapeCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS);
        // A regular code is stored too, so the login screen must tell the escape code apart from
        // it.
        lockPrefs.setLockCode(LOCK_PIN_UNLIMTED_NUMBERS, PrefManager.getCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS), "1234");
        SettingsLockSetupActivity setup = setup(LOCK_PIN_UNLIMTED_NUMBERS, escapeKey);
        enter(setup, LOCK_PIN_UNLIMTED_NUMBERS, "0000");
        enter(setup, LOCK_PIN_UNLIMTED_NUMBERS, "0000");
        // Setup saves "0000" under the escape key and reports that key rather than the regular
        // one.
        assertEquals(escapeKey, reportedKey(setup));

        LoginHost login = login(LOCK_PIN_UNLIMTED_NUMBERS);
        enter(login, LOCK_PIN_UNLIMTED_NUMBERS, "0000");
        assertEquals(escapeKey, login.key);
    }

    @Test
    public void aRecognisedFingerUnlocksWhenTheSettingIsOn() {
        // The fingerprint path needs this default-preferences switch, plus a shadow manager with
        // hardware and one enrolled finger.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fingerprint", true).commit();
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        lockPrefs.setLockCode(LOCK_PIN_UNLIMTED_NUMBERS, PrefManager.getCodeKeyForLockType(LOCK_PIN_UNLIMTED_NUMBERS), "1234");
        LoginHost login = login(LOCK_PIN_UNLIMTED_NUMBERS);

        fingerprints.authenticationSucceeds();
        // The authentication callback arrives through the main looper, so it has to run idle
        // before the host sees the unlock.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(login.unlocked);
        assertNull(login.key);
    }

    @Test
    public void aSetupWhoseSecondEntryDiffersStoresNothing() {
        String key = PrefManager.getCodeKeyForLockType(LOCK_PASSWORD);
        SettingsLockSetupActivity activity = setup(LOCK_PASSWORD, key);
        enter(activity, LOCK_PASSWORD, "first");
        // "second" does not match "first", so nothing is stored and the setup stays open.
        enter(activity, LOCK_PASSWORD, "second");

        assertFalse(activity.isFinishing());
        assertNull(lockPrefs.getLockCode(key));
        // After a mismatch, "second" counts as a fresh first entry rather than as a confirmation,
        // so the activity still does not finish.
        enter(activity, LOCK_PASSWORD, "second");
        assertFalse(activity.isFinishing());
    }

    /**
     * A target fragment for the chooser that keeps the picked type and closes the dialog. picked
     * stays -1 until a row is chosen.
     */
    public static class ChooserHost extends Fragment implements LockChooserFragment.LockChooserInterface {
        int picked = -1;

        @Override
        public void onSelected(DialogFragment dialog, int lockType) {
            picked = lockType;
            dialog.dismiss();
        }
    }

    @Test
    public void theChooserOffersTheGivenTypesAndHandsBackThePickedOne() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ChooserHost host = new ChooserHost();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        // The rows follow the order of the types passed here, so row 1 is the password and row 2
        // is the pattern.
        LockChooserFragment chooser = LockChooserFragment.newInstance(LOCK_PIN_UNLIMTED_NUMBERS, LOCK_PASSWORD, LOCK_PATTERN);
        // The chooser reports to its target fragment. The test never checks request code 22.
        chooser.setTargetFragment(host, 22);
        // The AppCompat dialog theme is dark, which is why the row text must be light enough to
        // pass the luminance check below 0.5.
        chooser.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog);
        activity.getSupportFragmentManager().beginTransaction().add(chooser, "lockchooser").commitNow();

        ListView list = (ListView) chooser.getView();
        // the rows are readable on the dark dialog: light text
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertTrue(android.graphics.Color.luminance(row.getCurrentTextColor()) > 0.5f);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(context.getString(R.string.password), list.getAdapter().getItem(1));
        // Clicking position 2 picks the third type passed in, LOCK_PATTERN.
        list.performItemClick(null, 2, 2);

        assertEquals(LOCK_PATTERN, host.picked);
    }
}
