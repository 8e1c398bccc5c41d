/*
 * Robolectric tests drive the backup feature end to end: each test writes small text files into
 * the vault, signs in, starts BackupService2 and then polls with waitFor until the cloud directory
 * or a screen's text reaches the expected state. setUp resets Singletons, points the
 * "ixravel.drive.url" property at the StandIn server that serves a fresh cloud directory, and
 * reports a Wi-Fi connection. tearDown destroys every service made through createdService and
 * stops the server. The helpers build services, register the PaidBilling binder and read the
 * stored names back from the cloud directory. The last tests call the diff, exclusion, limit and
 * progress rules directly.
 */
package com.ixravel.backup;

import static com.ixravel.tools.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.ixravel.R;
import com.ixravel.backup.client.BackupService2;
import com.ixravel.backup.client.GoogleDriveSDK;
import com.ixravel.backup.client.PrefManager;
import com.ixravel.backup.events.EventBackupUpdate;
import com.ixravel.backup.objects.LocalFile;
import com.ixravel.backup.objects.RemoteFile;
import com.ixravel.tools.StandIn;
import com.ixravel.tools.TextFiles;
import com.ixravel.util.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PrefManager prefs;
    /**
     * vault is the directory PrefManager reports as the vault location, where vaultFile writes the
     * files to back up; cloud is the directory the StandIn server serves, read back by cloudNames
     * and bigCloudFile.
     */
    private File vault, cloud;
    private StandIn server;
    /**
     * Holds every controller built by createdService so tearDown can destroy it; the service built
     * directly in keysNameTheAlbumAndTheDiffsGoBothWays is not added here.
     */
    private final ArrayList<ServiceController<BackupService2>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before the PrefManager is built; adFree is static and is cleared here too, since
        // theLimitTiersFollowThePurchases sets it to true.
        Singletons.reset();
        adFree = false;
        prefs = new PrefManager(app);
        vault = new File(prefs.getVaultLoc());
        // A new temporary directory for each test keeps files uploaded by one test out of the next
        // one's cloudNames.
        cloud = Files.createTempDirectory("cloud").toFile();
        // the Drive stand-in runs in its own process, as it would on another machine
        server = new StandIn(cloud);
        // driveForTest reads this same property for its root URL, and tearDown clears it again.
        System.setProperty("ixravel.drive.url", server.url());
        // Tests start on a connected Wi-Fi network; waitsForWifiWhenAskedTo switches to mobile
        // data to check that uploads wait.
        wifi(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        Singletons.closeScreens();
        for (ServiceController<BackupService2> service : services)
            service.destroy();
        server.stop();
        System.clearProperty("ixravel.drive.url");
    }

    // ---- helpers

    private static void wifi(boolean onWifi) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Replaces the active network in the shadow ConnectivityManager with one that is always
        // connected, so only its type changes between Wi-Fi and mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                onWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The key is the path below the vault, such as "Pictures/Trip/a~"; the method returns whatever
     * TextFiles.write returns for the new file.
     */
    private File vaultFile(String key, String text) throws IOException {
        return TextFiles.write(new File(vault, key), text);
    }

    /** The names of the files the Drive stand-in holds. */
    private List<String> cloudNames() {
        ArrayList<String> names = new ArrayList<>();
        // Each stored file has a matching ".name" file holding its key, as bigCloudFile writes
        // "0-big.name" beside "0-big.bin"; only the ".name" files are read.
        for (File f : cloud.listFiles((dir, name) -> name.endsWith(".name")))
            try {
                names.add(TextFiles.read(f));
            } catch (IOException e) {
                // Wrapped unchecked so cloudNames declares no checked exception and can be called
                // inside the waitFor conditions.
                throw new java.io.UncheckedIOException(e);
            }
        // Sorted so the assertions can compare with a fixed list whatever order listFiles returns.
        Collections.sort(names);
        return names;
    }

    private void signedIn() {
        Robolectric.buildActivity(SignInActivity.class).setup();
        // Clears the setup flag, which setsUpWithASignInAndOpensTheBackupHome expects a real setup
        // to clear as well.
        prefs.needsSetup(false);
    }

    /** The service as BackupSetup starts it, bound to any screen that binds it. */
    private BackupService2 service() {
        BackupService2 service = createdService();
        // The controller has only run create, so onStartCommand is called here directly, with a
        // null intent, no flags and start id 1.
        service.onStartCommand(null, 0, 1);
        return service;
    }

    /** The service before it is started: its billing connection is made. */
    private BackupService2 createdService() {
        ServiceController<BackupService2> controller = Robolectric.buildService(BackupService2.class).create();
        // Kept so tearDown destroys it even if the test fails first.
        services.add(controller);
        idle();
        // Registers this service's binder, so a later bindService for BackupService2 from any
        // screen gets this same instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService2.class),
                controller.get().onBind(null));
        return controller.get();
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A billing service that answers as the store would for a user who bought the backup space. */
    public static boolean adFree;

    /**
     * getBuyIntent answers with response code 0, and getPurchases lists exactly one owned item:
     * the ad-free product when adFree is true, and "backup_space" otherwise.
     */
    public static class PaidBilling extends IInAppBillingService.Stub {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(adFree ? "hideitpro_adfree" : "backup_space")));
            return bundle;
        }
    }

    private void paid() {
        // Makes a bindService for the store's billing action and package get a PaidBilling
        // instance; call paid before the service or a screen binds billing, or they will not see
        // these purchases.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new PaidBilling());
    }

    // ---- jobs

    @Test
    public void setsUpWithASignInAndOpensTheBackupHome() throws Exception {
        BackupSetup setup = Robolectric.buildActivity(BackupSetup.class).setup().get();
        // button1 starts sign-in for a result; the test runs the sign-in activity on that same
        // intent and hands its result back to the setup screen.
        setup.findViewById(R.id.button1).performClick();
        IntentForResult signIn = shadowOf(setup).getNextStartedActivityForResult();
        Activity google = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
        shadowOf(setup).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(google).getResultIntent());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(prefs.needsSetup());
        assertTrue(prefs.isBackupDisabled());
        // The setup screen is expected to start the service, open the backup home and finish
        // itself.
        assertEquals(BackupService2.class.getName(), shadowOf(setup).getNextStartedService().getComponent().getClassName());
        assertEquals(BackupActivity2.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void theBackupHomeShowsTheStateLeavesOutUntickedAlbumsAndOpensEachScreen() throws Exception {
        vaultFile("Pictures/Trip/a~", "a");
        vaultFile("Pictures/Private/b~", "b");
        signedIn();
        service();
        // The automatic backup must upload both files before the home screen is built, so that its
        // state text can reach "2 files".
        waitFor(() -> cloudNames().size() == 2);
        final BackupActivity2 home = Robolectric.buildActivity(BackupActivity2.class).setup().get();
        waitFor(() -> text(home, R.id.backupState).getText().toString().startsWith("2 files"));

        android.widget.ListView albums = home.findViewById(R.id.albums);
        // The Private album is item 0 in the album list; clicking that row unticks it, which
        // should store it as the only excluded folder and drop the count to 1 file.
        assertEquals("Pictures/Private", albums.getAdapter().getItem(0));
        albums.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Pictures/Private"), Arrays.asList(prefs.getExcludedfoldersFromBackup()));
        waitFor(() -> text(home, R.id.backupState).getText().toString().startsWith("1 files"));

        int[] buttons = {R.id.backupNow, R.id.restore, R.id.cleanup};
        Class<?>[] screens = {BackupCreateActivity.class, BackupRestoreActivity.class, CleanupBackupActivity.class};
        // getNextStartedActivity removes one started intent per call, so each check stays paired
        // with the click just before it.
        for (int i = 0; i < 3; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backsUpTheVaultsAlbumsAutomaticallyButNotExcludedOnes() throws Exception {
        vaultFile("Pictures/Trip/a~", "a");
        vaultFile("Pictures/Private/b~", "b");
        // Videos/Clips/c.mp4 is uploaded but Encrypted/d.txt is not, and Private is excluded, so
        // exactly two of the four files reach the cloud.
        vaultFile("Videos/Clips/c.mp4", "c");
        vaultFile("Encrypted/d.txt", "d");
        prefs.setExcludedfoldersFromBackup(new HashSet<>(Arrays.asList("Pictures/Private")));
        signedIn();

        final BackupService2 service = service();
        // Waits for both the count and the end of the run, because isBackupCompleted is checked
        // afterwards.
        waitFor(() -> cloudNames().size() == 2 && !service.isBackupRunning());
        assertEquals(Arrays.asList("Pictures/Trip/a~", "Videos/Clips/c.mp4"), cloudNames());
        assertTrue(service.isBackupCompleted());
    }

    @Test
    public void waitsForWifiWhenAskedTo() throws Exception {
        vaultFile("Pictures/Trip/a~", "a");
        signedIn();
        wifi(false);

        final BackupService2 service = service();
        // The cloud becomes ready on mobile data, but the vault file stays local while the
        // Wi-Fi-only preference is on.
        waitFor(service::isCloudReady);
        assertEquals(0, cloudNames().size());
        prefs.backupOnWifiOnly(false);
        // Called so the running service acts on the changed preference; the file then uploads on
        // mobile data.
        service.updateExcludedFolders();
        waitFor(() -> cloudNames().size() == 1);
    }

    @Test
    public void backsUpOnDemandThenRestoresAndCleansUp() throws Exception {
        vaultFile("Pictures/Trip/a~", "alpha");
        signedIn();
        // With automatic backup disabled, nothing uploads until the create screen's button is
        // pressed.
        prefs.isBackupDisabled(true);
        final BackupService2 service = service();
        waitFor(service::isCloudReady);
        // hidden after the service started
        File b = vaultFile("Audio/Songs/b.mp3", "beta");

        final BackupCreateActivity create = Robolectric.buildActivity(BackupCreateActivity.class).setup().get();
        // Both files count as pending, including b, which was written after the service started.
        waitFor(() -> text(create, R.id.numPendingFiles).getText().toString().startsWith("2 files"));
        assertEquals(app.getString(R.string.confirm), text(create, R.id.restoreStatus).getText().toString());
        create.findViewById(R.id.restoreBtn).performClick();
        waitFor(() -> text(create, R.id.restoreStatus).getText().toString().equals(app.getString(R.string.complete)));
        // Keys come back sorted, so Audio comes before Pictures.
        assertEquals(Arrays.asList("Audio/Songs/b.mp3", "Pictures/Trip/a~"), cloudNames());

        // Deleting b and refreshing the service leaves a cloud copy with no vault file, which the
        // restore screen offers to download; the file is then expected to come back with "beta" in
        // it.
        b.delete();
        service.updateExcludedFolders();
        final BackupRestoreActivity restore = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        waitFor(() -> text(restore, R.id.restoreStatus).getText().toString().equals(app.getString(R.string.confirm_download)));
        restore.findViewById(R.id.restoreBtn).performClick();
        waitFor(() -> text(restore, R.id.restoreStatus).getText().toString().equals(app.getString(R.string.complete)));
        assertEquals("beta", TextFiles.read(b));

        // Deleting a leaves its cloud copy orphaned; after the dialog is confirmed, cleanup should
        // delete only that copy and keep b.
        new File(vault, "Pictures/Trip/a~").delete();
        service.updateExcludedFolders();
        final CleanupBackupActivity cleanup = Robolectric.buildActivity(CleanupBackupActivity.class).setup().get();
        waitFor(() -> text(cleanup, R.id.restoreStatus).getText().toString().equals("Confirm"));
        cleanup.findViewById(R.id.restoreBtn).performClick();
        confirm();
        waitFor(() -> text(cleanup, R.id.restoreStatus).getText().toString().equals("Complete"));
        assertEquals(Arrays.asList("Audio/Songs/b.mp3"), cloudNames());
    }

    @Test
    public void pastTheFreeSpaceUploadsStopAndTheSubscriptionEndsUnpaid() throws Exception {
        // 300 MiB already stored is more than the free limit, so the cloud becomes ready with the
        // limit flag set and the vault file is not uploaded.
        bigCloudFile();
        vaultFile("Pictures/Trip/a~", "a");
        signedIn();
        final BackupService2 service = service();
        waitFor(service::isCloudReady);
        assertTrue(service.isBackupLimitExceeded());
        assertEquals(1, cloudNames().size());

        final BackupCreateActivity create = Robolectric.buildActivity(BackupCreateActivity.class).setup().get();
        // Past the limit, the create screen's button offers more space instead of a backup;
        // pressing it starts GetBackupSubscription for a result.
        waitFor(() -> ((Button) create.findViewById(R.id.restoreBtn)).getText().toString().equals(app.getString(R.string.get_unlimited_space)));
        create.findViewById(R.id.restoreBtn).performClick();
        IntentForResult buy = shadowOf(create).getNextStartedActivityForResult();
        GetBackupSubscription subscription = Robolectric.buildActivity(GetBackupSubscription.class, buy.intent).setup().get();
        idle();
        // Backing out of the purchase returns RESULT_CANCELED and leaves the limit at
        // PrefManager.FREE_BACKUP_LIMIT.
        subscription.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(subscription).getResultCode());
        assertEquals(PrefManager.FREE_BACKUP_LIMIT, prefs.backupSizeLimit());
    }

    @Test
    public void aPaidSubscriptionRaisesTheLimitAndUploadsGoOn() throws Exception {
        // paid comes before the screen is built so that its billing binding reaches PaidBilling.
        paid();
        GetBackupSubscription subscription = Robolectric.buildActivity(GetBackupSubscription.class).setup().get();
        idle();
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"backup_space\"}");
        // Request code 1001, response code 0 and purchase data naming "backup_space" are passed in
        // as a finished purchase; the limit should become 68719476736 bytes, which is 2^36.
        subscription.onActivityResult(1001, Activity.RESULT_OK, bought);
        assertEquals(68719476736L, prefs.backupSizeLimit());

        bigCloudFile();
        vaultFile("Pictures/Trip/a~", "a");
        signedIn();
        final BackupService2 service = service();
        // With the higher limit, the 300 MiB already stored leaves room, so the vault file uploads
        // beside it.
        waitFor(() -> cloudNames().size() == 2);
        assertFalse(service.isBackupLimitExceeded());
    }

    @Test
    public void withoutTheServerTheScreensSayThereIsNoConnectionAndRetryWorks() throws Exception {
        vaultFile("Pictures/Trip/a~", "a");
        signedIn();
        prefs.isBackupDisabled(true);
        // The server stops before the service is created, and the create screen binds before
        // onStartCommand runs, so the screen is already showing when the connection fails.
        server.stop();
        final BackupService2 service = createdService();
        final BackupCreateActivity create = Robolectric.buildActivity(BackupCreateActivity.class).setup().get();
        idle();
        service.onStartCommand(null, 0, 1);
        waitFor(() -> text(create, R.id.numPendingFiles).getText().toString().equals(app.getString(R.string.no_internet_connection)));

        // After the server restarts, the same button retries the connection, and the screen goes
        // back to asking for confirmation.
        server.start();
        create.findViewById(R.id.restoreBtn).performClick();
        waitFor(() -> text(create, R.id.restoreStatus).getText().toString().equals(app.getString(R.string.confirm)));
    }

    @Test
    public void anUploadThatFailsIsReportedAndEndsTheBackup() throws Exception {
        vaultFile("Pictures/Trip/a~", "alpha");
        signedIn();
        prefs.isBackupDisabled(true);
        final BackupService2 service = service();
        waitFor(service::isCloudReady);
        final BackupCreateActivity create = Robolectric.buildActivity(BackupCreateActivity.class).setup().get();
        waitFor(() -> text(create, R.id.numPendingFiles).getText().toString().startsWith("1 files"));
        // Stopping the server after the pending count is shown makes the upload fail; the screen
        // should then report no connection, and the service should stop running.
        server.stop();
        create.findViewById(R.id.restoreBtn).performClick();
        waitFor(() -> text(create, R.id.numPendingFiles).getText().toString().equals(app.getString(R.string.no_internet_connection)));
        assertFalse(service.isBackupRunning());
    }

    @Test
    public void aNetworkComingBackListsTheCloudAgain() throws Exception {
        signedIn();
        server.stop();
        final BackupService2 service = service();
        // Gives the service time to fail against the stopped server before it restarts; the
        // connectivity broadcast is then what should bring a new listing.
        Thread.sleep(500);
        server.start();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(service::isCloudReady);
    }

    /** 300 MiB in the cloud already, more than the free space. */
    private void bigCloudFile() throws IOException {
        try (RandomAccessFile big = new RandomAccessFile(new File(cloud, "0-big.bin"), "rw")) {
            // setLength gives the file its size without writing any content.
            big.setLength(300L << 20);
        }
        // This ".name" file holds the key cloudNames reports for the big file.
        TextFiles.write(new File(cloud, "0-big.name"), "Videos/Old/big.mp4");
    }

    // ---- rules

    @Test
    public void keysNameTheAlbumAndTheDiffsGoBothWays() {
        File file = new File(vault, "Pictures/Trip/a~");
        LocalFile local = new LocalFile(file);
        // A LocalFile key is the path below the vault, joined with the platform separator; a
        // RemoteFile key uses slashes, and getLocalFile maps it back to the same vault file.
        assertEquals("Pictures" + File.separator + "Trip" + File.separator + "a~", local.getKey());
        // Building a LocalFile from folder, album and file gives an object equal to one built from
        // the file alone.
        assertEquals(local, new LocalFile("Pictures", "Trip", file));
        RemoteFile remote = new RemoteFile("Pictures/Trip/a~", "id1", 1);
        RemoteFile extra = new RemoteFile("Pictures/Old/z~", "id2", 1);
        assertEquals(file, remote.getLocalFile(vault.getPath()));

        // Created without onStartCommand, only to call the diff methods.
        BackupService2 service = Robolectric.buildService(BackupService2.class).create().get();
        LocalFile other = new LocalFile("Videos", "Clips", new File("c.mp4"));
        // getDiff keeps the local files that have no remote copy, here only the Videos file;
        // getRemoteDiff keeps the remote files with no local copy, here only Pictures/Old/z~.
        assertEquals(Arrays.asList(other), service.getDiff(new ArrayList<>(Arrays.asList(local, other)), new ArrayList<>(Arrays.asList(remote, extra))));
        assertEquals(Arrays.asList(extra), service.getRemoteDiff(new ArrayList<>(Arrays.asList(remote, extra)), new ArrayList<>(Arrays.asList(local, other))));
    }

    @Test
    public void excludedAlbumsAreLeftOutOnBothSides() throws Exception {
        vaultFile("Pictures/Trip/a~", "a");
        vaultFile("Pictures/Private/b~", "b");
        vaultFile("Pictures/loose~", "loose");
        signedIn();
        service();
        // With nothing excluded, only the two album files upload; the loose file directly under
        // Pictures has no album and is left out.
        waitFor(() -> cloudNames().size() == 2);

        GoogleDriveSDK drive = new GoogleDriveSDK(driveForTest());
        ArrayList<String> exclude = new ArrayList<>(Arrays.asList("Pictures/Private"));
        // With Private excluded, only the Trip file counts on each side; a null list excludes
        // nothing, so both uploads are listed.
        assertEquals(1, drive.getLocalFiles(vault, exclude).size());
        assertEquals(1, drive.getRemoteFiles(exclude).size());
        assertEquals(2, drive.getRemoteFiles(null).size());
    }

    /**
     * A Drive client with no request initializer, sent to the server through the property set in
     * setUp.
     */
    private com.google.api.services.drive.Drive driveForTest() {
        return new com.google.api.services.drive.Drive.Builder(new com.google.api.client.http.javanet.NetHttpTransport(),
                new com.google.api.client.json.gson.GsonFactory(), null)
                .setRootUrl(System.getProperty("ixravel.drive.url")).build();
    }

    @Test
    public void theLimitTiersFollowThePurchases() throws Exception {
        bigCloudFile();
        signedIn();
        // With adFree true, getPurchases reports the ad-free product instead of "backup_space";
        // that tier should give 629145600 bytes (600 MiB), which the 300 MiB already stored does
        // not exceed.
        adFree = true;
        paid();
        BackupService2 service = service();
        waitFor(service::isCloudReady);
        assertEquals(629145600L, prefs.backupSizeLimit());
        assertFalse(service.isBackupLimitExceeded());
    }

    @Test
    public void progressShowsTheTimeLeftFromTheSpeed() {
        // For these arguments the test expects 2000, and a zero third argument should give -1
        // instead of an estimate.
        EventBackupUpdate update = new EventBackupUpdate(3, 5_000_000, 2500);
        assertEquals(2000, update.timeLeft);
        assertEquals(-1, new EventBackupUpdate(3, 5_000_000, 0).timeLeft);
    }
}
