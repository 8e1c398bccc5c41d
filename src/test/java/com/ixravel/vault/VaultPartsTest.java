/*
 * Drives vault screens, dialogs and helpers under Robolectric and checks what each one leaves
 * behind in preferences, the package manager, the media database or the started intents. Every
 * test starts after Singletons.reset() with a newly fetched PrefManager, and ends with
 * Singletons.closeScreens(). Tests under jobs walk a user task from start to finish. Tests under
 * rules check a single decision, such as where the vault is found or whether a popup keeps
 * showing. Dialog buttons, view lookups and waits for background work go through the static
 * helpers imported from Ui.
 */
package com.ixravel.vault;

import static com.ixravel.tools.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixravel.R;
import com.ixravel.apps.HiddenAppsParent;
import com.ixravel.dialogfragments.PermissionAskWriteStorage;
import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.internalhide.MediaItem;
import com.ixravel.misc.FindMissingFiles;
import com.ixravel.misc.HideAds;
import com.ixravel.picture.ThumbView;
import com.ixravel.util.InstallReferrerActivity;
import com.ixravel.util.MediaDatabase;
import com.ixravel.util.PrefManager;
import com.ixravel.util.SdUtils;
import com.ixravel.util.Singletons;
import com.ixravel.utils.HelpActivity;
import com.ixravel.utils.MarketRating;
import com.ixravel.vault.dialogs.PluginNotInstalled;
import com.ixravel.vault.dialogs.RootPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VaultPartsTest {
    /**
     * JUnit makes a new instance for each test method, so this field is read again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so that prefs is fetched after it rather than before it.
        Singletons.reset();
        prefs = PrefManager.getInstance(app);
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
    }

    private static AppCompatActivity host() {
        // setup() takes the activity through create, start and resume. The activity only owns a
        // fragment manager for dialogs and collects the intents they start.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** An album screen, whose ad frame holds the banner while ads are on. */
    private View adFrameOfAScreen() throws IOException {
        // mkdirs returns false when the album already exists, which does no harm because only the
        // path is used.
        File album = new File(prefs.getMyPictures(), "Trip");
        album.mkdirs();
        Intent open = new Intent(app, ThumbView.class).putExtra("directory", album.getPath());
        // May return null when the screen has no ad frame, which is what
        // aPaidRemovalTurnsTheBannersOff expects.
        return Robolectric.buildActivity(ThumbView.class, open).setup().get().findViewById(R.id.ad);
    }

    // ---- jobs

    @Test
    public void removingAdsEndsUnpaidAndTheBannerStays() throws Exception {
        // No service is bound for the billing intent here, so the screen is expected to show
        // remove_ads_unavailable and leave showAds true.
        HideAds hideAds = Robolectric.buildActivity(HideAds.class).setup().get();
        idle();
        assertEquals(app.getString(R.string.remove_ads_unavailable), ((TextView) hideAds.findViewById(R.id.textView1)).getText().toString());
        assertTrue(prefs.showAds());
        View adFrame = adFrameOfAScreen();
        // A child in the ad frame means a banner was put into it.
        assertTrue(((ViewGroup) adFrame).getChildCount() > 0);
    }

    @Test
    public void aPaidRemovalTurnsTheBannersOff() throws Exception {
        // The intent matches the billing action and package, so when HideAds binds, Robolectric
        // hands it BackupTest.PaidBilling.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"),
                new com.ixravel.backup.BackupTest.PaidBilling());
        // The static flag is set before the screen starts, so it is in place when the purchase is
        // queried.
        com.ixravel.backup.BackupTest.adFree = true;
        Robolectric.buildActivity(HideAds.class).setup();
        idle();
        assertFalse(prefs.showAds());
        // With ads off, the album screen is expected to have no R.id.ad view at all, not just an
        // empty one.
        assertNull(adFrameOfAScreen());
    }

    @Test
    public void aMissingPluginIsNamedAndItsPageOffered() {
        AppCompatActivity vault = host();
        // The URL is passed in unchanged, and pressing the positive button must open exactly that
        // URL with ACTION_VIEW.
        PluginNotInstalled.newInstance(R.string.vbrowser, R.mipmap.plugin_browser, R.string.vbrowser_promo,
                "http://plugins.example/#vbrowser").show(vault.getSupportFragmentManager(), "lockedapps");
        idle();
        TextView title = dialog().findViewById(R.id.alertTitle);
        assertTrue(title.getText().toString().contains(app.getString(R.string.vbrowser)));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(vault).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://plugins.example/#vbrowser", page.getDataString());
    }

    @Test
    public void hiddenAppsOpenAfterTheRootPopupAndAnAppIsHiddenAndShownAgain() throws Exception {
        AppCompatActivity vault = host();
        new RootPopup().show(vault.getSupportFragmentManager(), "root");
        idle();
        // Ticking the checkbox before pressing positive is what clears showRootPop.
        // theRootPopupKeepsShowingUntilTicked covers the unticked case.
        find(dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.switchers("showRootPop"));
        assertEquals(HiddenAppsParent.class.getName(), shadowOf(vault).getNextStartedActivity().getComponent().getClassName());

        // The app must be both installed and resolvable for MAIN/LAUNCHER to give the single row
        // asserted below.
        installLauncherApp("org.example.game", "Game");
        HiddenAppsParent apps = Robolectric.buildActivity(HiddenAppsParent.class).setup().get();
        ListView list = apps.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());
        // The first click on row 0 is expected to disable the package with state DISABLED_USER.
        list.performItemClick(null, 0, 0);
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, pm.getApplicationEnabledSetting("org.example.game"));

        // A new screen reads the state again from the package manager, so the row shows as
        // checked, and a second click enables the package again.
        apps = Robolectric.buildActivity(HiddenAppsParent.class).setup().get();
        list = apps.findViewById(R.id.listView1);
        assertTrue(list.isItemChecked(0));
        list.performItemClick(null, 0, 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting("org.example.game"));
    }

    /**
     * Registers pkg both as an installed package and as a launcher activity named pkg + ".Main"
     * with the given label, sharing one ApplicationInfo.
     */
    private void installLauncherApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        launcher.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    @Test
    public void missingFilesAreFoundAndTheDatabasePutRight() throws Exception {
        MediaDatabase db = MediaDatabase.getDatabase(app);
        // Opening it for writing makes sure the database exists before addItems runs.
        db.getWritableDatabase();
        File trip = new File(prefs.getMyPictures(), "Trip");
        trip.mkdirs();
        // Files on disk use HIPEncoder.encodeName, and so does the filename column, so only
        // kept.jpg matches a row.
        Files.write(new File(trip, HIPEncoder.encodeName("kept.jpg")).toPath(), new byte[]{1});
        ArrayList<MediaItem> rows = new ArrayList<>();
        for (String name : new String[]{"kept.jpg", "gone.jpg"}) {
            MediaItem item = new MediaItem();
            item.filename = HIPEncoder.encodeName(name);
            item.type = MediaDatabase.MediaTypes._pictures;
            rows.add(item);
        }
        db.addItems("Trip", rows);
        // new.jpg is written after the insert, so it is on disk but has no row, while gone.jpg has
        // a row but no file.
        Files.write(new File(trip, HIPEncoder.encodeName("new.jpg")).toPath(), new byte[]{2});

        final FindMissingFiles screen = Robolectric.buildActivity(FindMissingFiles.class).setup().get();
        final ListView list = screen.findViewById(R.id.listView1);
        // The scan finishes later than setup, so waitFor polls until the adapter exists and lists
        // both mismatches. They show decoded names, the row without a file first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("Trip/gone.jpg"));
        assertTrue(list.getAdapter().getItem(1).toString().endsWith("Trip/new.jpg"));

        screen.findViewById(R.id.button1).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The count of 2 follows if gone.jpg's row is dropped and new.jpg's is added: 2 stored,
        // minus 1, plus 1.
        assertEquals(2, db.getMediaItems("Trip", MediaDatabase.MediaTypes._pictures).size());
    }

    @Test
    public void theRatingPromptComesOnTheCountedLaunchUntilDeclinedForGood() {
        AppCompatActivity vault = host();
        // With a count of 4, calls 1 to 3 show nothing and call 4 shows the prompt, so
        // MarketRating must keep its own count from one call to the next.
        for (int launch = 1; launch <= 3; launch++) {
            MarketRating.showDialog(vault, 4);
            assertNull(ShadowDialog.getLatestDialog());
        }
        MarketRating.showDialog(vault, 4);
        assertNotNull(dialog());
        find(dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        // A ticked checkbox with the negative button declines for good.
        press(DialogInterface.BUTTON_NEGATIVE);

        // Clearing the latest dialog means the check below sees only calls 5 to 8, where call 8
        // would otherwise be the next counted launch.
        ShadowDialog.reset();
        for (int launch = 5; launch <= 8; launch++)
            MarketRating.showDialog(vault, 4);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void helpReferralAndTheStoragePermissionDialog() throws Exception {
        for (String page : new String[]{"help_new.html", "help_escape.html"}) {
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                    HelpActivity.launchIntent(app, "file:///android_asset/" + page)).setup().get();
            assertEquals("file:///android_asset/" + page, shadowOf(find(help.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
            assertTrue(new String(app.getAssets().open(page).readAllBytes()).contains("<h1>"));
        }

        InstallReferrerActivity referral = Robolectric.buildActivity(InstallReferrerActivity.class).setup().get();
        // The title is compared as a literal string, not a resource.
        assertEquals("Invite friends and get rewards", referral.getSupportActionBar().getTitle().toString());

        // PermissionHost implements the dialog's result interface so the dialog can report the
        // grant to its activity.
        PermissionHost activity = Robolectric.buildActivity(PermissionHost.class).setup().get();
        PermissionAskWriteStorage ask = new PermissionAskWriteStorage();
        ask.show(activity.getSupportFragmentManager(), "permission");
        idle();
        // button1 in the dialog's own view should request WRITE_EXTERNAL_STORAGE from the host
        // activity.
        ask.getView().findViewById(R.id.button1).performClick();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // No system answer arrives here, so the grant is set in Robolectric first and the result
        // callback is then called by hand with request code 100.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ask.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity.granted);
    }

    public static class PermissionHost extends AppCompatActivity implements PermissionAskWriteStorage.PermissionResultInterface {
        /**
         * Holds the last permission passed to granted, and stays null until then.
         */
        String granted;

        @Override
        public void granted(String permission) {
            granted = permission;
        }
    }

    // ---- rules

    @Test
    public void theVaultIsFoundWhereItLiesAndTheSettingsFollowIt() throws Exception {
        // Fresh external storage holds no vault, so no location is found.
        assertNull(SdUtils.findMeBestVault(app));
        File vault = new File(Environment.getExternalStorageDirectory(), "ProgramData/Android/Language/.fr");
        vault.mkdirs();
        // The vault folder is ProgramData/Android/Language/.fr, yet findMeBestVault returns the
        // storage root it sits under.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), SdUtils.findMeBestVault(app));

        // A saved location at a missing gone/.fr folder makes doVaultCheck move the setting to the
        // .fr folder that exists.
        prefs.setVaultLoc(app, new File(Environment.getExternalStorageDirectory(), "gone/.fr").getPath());
        SdUtils.doVaultCheck(host(), prefs);
        assertEquals(vault.getAbsolutePath(), prefs.getVaultLoc());
    }

    @Test
    public void theRootPopupKeepsShowingUntilTicked() {
        AppCompatActivity vault = host();
        new RootPopup().show(vault.getSupportFragmentManager(), "root");
        idle();
        // Pressing positive with the box unticked leaves showRootPop true, so the popup will show
        // again.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.switchers("showRootPop"));
    }
}
