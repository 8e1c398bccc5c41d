/*
 * Robolectric tests for the share-to-app path, the vault's content providers and the offline
 * backup. For a share, QuickHideActivity turns the incoming SEND intent into a service start and
 * finishes. The test then runs QuickHideService.onHandleIntent itself on the test thread, so the
 * job is done before any assertion. Shared files land in a "Quick.Save" folder under a category
 * folder of the vault. The vault location comes from PrefManager after the singletons are reset.
 */
package com.ixravel.misc;

import static com.ixravel.tools.Ui.*;
import static com.ixravel.tools.TextFiles.read;
import static com.ixravel.tools.TextFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixravel.R;
import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.offlinebackupmodule.OfflineBackupFragment;
import com.ixravel.util.PrefManager;
import com.ixravel.util.Singletons;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QuickHideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Source files for shares are written under external storage, outside the vault.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private PrefManager prefs;
    private File vault;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        prefs = PrefManager.getInstance(app);
        vault = new File(prefs.getVaultLoc());
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
    }

    /** Shares to the app as the system does: QuickHideActivity starts the service and closes. */
    private void share(Intent send) {
        // Only create() runs: the activity is expected to finish during onCreate, having started
        // the service and no activity.
        QuickHideActivity activity = Robolectric.buildActivity(QuickHideActivity.class, send).create().get();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedService();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The service is created, and onHandleIntent is called directly with the intent the
        // activity started it with.
        Robolectric.buildService(QuickHideService.class, started).create().get().onHandleIntent(started);
        idle();
    }

    private static Intent send(String type, Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
    }

    /**
     * For example, quickSave("Audio") is <vault>/Audio/Quick.Save.
     */
    private File quickSave(String sub) {
        return new File(vault, sub + "/Quick.Save");
    }

    // ---- jobs

    @Test
    public void sharedPicturesVideosAndAudioMoveIntoQuickSave() throws Exception {
        File photo = write(new File(storage, "DCIM/a.jpg"), "photo");
        share(send("image/jpeg", Uri.fromFile(photo)));
        // A file: URI that points at a real path is moved, so the source no longer exists.
        assertFalse(photo.exists());
        assertEquals("photo", read(new File(quickSave("Pictures"), "a.jpg")));
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());

        File v1 = write(new File(storage, "Movies/v1.mp4"), "1");
        File v2 = write(new File(storage, "Movies/v2.mp4"), "2");
        // Both videos arrive in one SEND_MULTIPLE intent, and they go to the Pictures folder.
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.fromFile(v1), Uri.fromFile(v2)))));
        assertTrue(new File(quickSave("Pictures"), "v1.mp4").exists());
        assertTrue(new File(quickSave("Pictures"), "v2.mp4").exists());

        // a stream with no path behind it is copied
        File song = write(new File(storage, "Music/s.mp3"), "song");
        // A FileProvider content URI hides the file path, so the service copies the stream and
        // names the copy with an "AUD_" prefix instead of the source name.
        share(send("audio/mpeg", androidx.core.content.FileProvider.getUriForFile(app, "com.ixravel.storage", song)));
        File[] saved = quickSave("Audio").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("AUD_"));
        assertEquals("song", read(saved[0]));
    }

    @Test
    public void sharedTextBecomesANote() throws Exception {
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "call the bank"));
        final com.ixravel.notes.NotesList list = Robolectric.buildActivity(com.ixravel.notes.NotesList.class).setup().get();
        final androidx.recyclerview.widget.RecyclerView grid = list.findViewById(R.id.recyclerView1);
        // The list loads its notes off the main thread, so the test waits until the row appears.
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        View row = grid.getLayoutManager().findViewByPosition(0);
        assertEquals("call the bank", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void aSharedLinkToAPictureIsFetchedIntoTheVault() throws Exception {
        // The HTTP server is bound to loopback on port 0, so the system picks a free port; the
        // link reads that port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cat.jpg", exchange -> {
            byte[] body = "cat".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/cat.jpg";
            share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        } finally {
            // The server stops even when the share throws. By this point onHandleIntent has
            // returned, so the download has finished.
            server.stop(0);
        }
        File[] saved = quickSave("Pictures").listFiles();
        assertEquals(1, saved.length);
        assertEquals("cat", read(saved[0]));
    }

    @Test
    public void theFileProviderServesAVaultFileAndNothingOutside() throws Exception {
        // The vault holds the file under its encoded name, while the URI asks for the plain name
        // "a.jpg".
        write(new File(vault, "Pictures/Trip/" + HIPEncoder.encodeName("a.jpg")), "picture");
        write(new File(storage, "secret.txt"), "secret");
        Uri uri = Uri.parse("content://com.ixravel.files/Pictures/Trip/a.jpg");
        assertEquals("picture", read(app.getContentResolver().openInputStream(uri)));
        assertEquals("image/*", app.getContentResolver().getType(uri));

        // The path mixes encoded and plain ".." steps that would climb out of the vault. Either a
        // FileNotFoundException or a null descriptor passes; an open descriptor fails.
        Uri outside = Uri.parse("content://com.ixravel.files/..%2F..%2F../../secret.txt");
        ParcelFileDescriptor served = null;
        try {
            served = app.getContentResolver().openFileDescriptor(outside, "r");
        } catch (java.io.FileNotFoundException expected) {
        }
        assertNull(served);
    }

    @Test
    public void theDocumentProviderOpensADocumentAsAsked() throws Exception {
        File doc = write(new File(vault, "Documents/Work/plan.pdf"), "the plan");
        // This unrelated file is longer than the document, so the length check below tells which
        // file the descriptor describes.
        write(new File(app.getFilesDir(), "temp.jpg"), "a much longer unrelated file");
        // Here the folder name is encoded and the file name is plain, unlike the file provider's
        // URI above.
        Uri uri = Uri.parse("content://com.ixravel.documents/" + HIPEncoder.encodeName("Work") + "/plan.pdf");

        assertEquals("the plan", read(app.getContentResolver().openInputStream(uri)));
        try (AssetFileDescriptor fd = app.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            assertEquals(doc.length(), fd.getLength());
        }
        try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "r");
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            // A write to a descriptor opened with "r" must throw IOException. If it succeeds, the
            // AssertionError escapes the catch and fails the test.
            out.write(1);
            throw new AssertionError("a document opened to read was written");
        } catch (IOException expected) {
        }
        assertEquals("the plan", read(doc));
    }

    @Test
    public void backsTheVaultUpToAnArchiveAndRestoresIt() throws Exception {
        write(new File(vault, "Pictures/Trip/a~"), "a");
        write(new File(vault, "Documents/Work/plan.pdf"), "plan");
        final OfflineBackupActivity activity = Robolectric.buildActivity(OfflineBackupActivity.class).setup().get();
        final TextView status = activity.findViewById(R.id.offlineStatus);

        activity.findViewById(R.id.backupButton).performClick();
        // The backup counts as finished when the progress bar is gone.
        waitFor(() -> activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        File[] archives = OfflineBackupFragment.getBackupFolder().listFiles();
        assertEquals(1, archives.length);
        assertTrue(status.getText().toString().contains(archives[0].getAbsolutePath()));

        // Deleting the vault makes the restored files the only source of the checks that follow.
        com.dalsanex.fileutils.FileUtils.IO.deleteDirectory(vault);
        activity.findViewById(R.id.restoreButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The finished message counts the restored files: two here.
        waitFor(() -> status.getText().toString().equals(app.getString(R.string.offline_restore_done, 2)));
        assertEquals("a", read(new File(vault, "Pictures/Trip/a~")));
        assertEquals("plan", read(new File(vault, "Documents/Work/plan.pdf")));
    }

    // ---- rules

    @Test
    public void aSharedFileOfAnotherTypeGoesWithTheDocuments() throws Exception {
        File pdf = write(new File(storage, "Download/report.pdf"), "report");
        share(send("application/pdf", Uri.fromFile(pdf)));
        // A type that is not a picture, video or audio file lands in the Documents Quick.Save
        // folder.
        assertEquals("report", read(new File(quickSave("Documents"), "report.pdf")));
    }
}
