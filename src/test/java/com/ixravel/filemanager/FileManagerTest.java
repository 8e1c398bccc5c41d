/*
 * Robolectric tests drive the FileManager browser and the EncFileManager list of encrypted files,
 * checking browsing, file operations, encryption and the rules around them. Helpers wrap the
 * common moves: open builds a FileManager and waits for its listing, rows reads each row's
 * textView1 through the adapter, option long-presses a row, picks an entry of the dialog that
 * opens and confirms, and pickFolder answers the FolderSelector a screen started. Files are
 * written under the external storage directory, encrypted copies sit in Encrypted under
 * PrefManager's vault location, and every test resets Singletons first and closes screens
 * afterwards.
 */
package com.ixravel.filemanager;

import static com.ixravel.tools.Ui.*;
import static com.ixravel.tools.TextFiles.read;
import static com.ixravel.tools.TextFiles.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalsanex.folder.FolderSelector;
import com.ixravel.R;
import com.ixravel.util.EncUtils;
import com.ixravel.util.PrefManager;
import com.ixravel.util.Singletons;
import com.ixravel.vault.dialogs.EncPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write their plain files here and expect open() to list this folder.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private File encrypted;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // Fetched after the reset, so it is built from this test's PrefManager; EncFileManager
        // lists this folder.
        encrypted = new File(PrefManager.getInstance(app).getVaultLoc(), "Encrypted");
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
    }

    // ---- helpers

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView1);
    }

    /** Waits for the folder's listing to show. */
    private static void loaded(final FileManager manager) throws InterruptedException {
        // Loaded means the progress bar is not VISIBLE and the list is; every action that reloads
        // the folder is followed by this before rows are read.
        waitFor(() -> manager.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE
                && list(manager).getVisibility() == View.VISIBLE);
    }

    private static FileManager open(Intent intent) throws InterruptedException {
        FileManager manager = Robolectric.buildActivity(FileManager.class, intent).setup().get();
        loaded(manager);
        return manager;
    }

    private FileManager open() throws InterruptedException {
        return open(new Intent(app, FileManager.class));
    }

    /** The names the list shows, rows in order, the header row included. */
    private static ArrayList<String> rows(Activity activity) {
        ArrayList<String> names = new ArrayList<>();
        ListView list = list(activity);
        // Rows come from the adapter through getView rather than from the list's children, so rows
        // that are not laid out are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.textView1)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity activity, int position) {
        // The position doubles as the row id and the view is null.
        list(activity).performItemClick(null, position, position);
        idle();
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Long-presses a row and runs an option of its dialog. */
    private static void option(FileManager manager, int position, int option) {
        ListView list = list(manager);
        // The long-click listener is called directly, with no touch and no row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
        // The option is an index into the dialog's list; confirm then presses the positive button
        // of the latest dialog.
        dialog().getListView().performItemClick(null, option, option);
        confirm();
    }

    private static void type(String text) {
        // Puts the text into the first EditText of the latest dialog and confirms, as in the
        // create-folder and rename prompts.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        confirm();
    }

    /** Answers the FolderSelector that the screen started with the given folder. */
    private static void pickFolder(Activity activity, File folder) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FolderSelector.class.getName(), started.intent.getComponent().getClassName());
        // The chosen path travels as the result intent's action, built with new Intent(String).
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent(folder.getAbsolutePath()));
        idle();
    }

    private static Intent chosen(Activity activity) {
        // The screen wraps its intent in ACTION_CHOOSER; the wrapped one is returned from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String readUri(Uri uri) throws IOException {
        return read(app.getContentResolver().openInputStream(uri));
    }

    private static EncFileManager encryptedFiles() throws InterruptedException {
        final EncFileManager screen = Robolectric.buildActivity(EncFileManager.class).setup().get();
        // This screen counts as loaded only once its progress bar is GONE.
        waitFor(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return screen;
    }

    private static void encOption(EncFileManager screen, int position, int option) {
        // On this screen a plain tap, not a long press, opens the options dialog.
        tap(screen, position);
        dialog().getListView().performItemClick(null, option, option);
        confirm();
    }

    // ---- jobs

    @Test
    public void browsesTheStorageFoldersFirstAndOpensAFile() throws Exception {
        // A folder, a jpg and a pdf give the listing every kind of row: folders first, then the
        // files header, then files by name.
        write(new File(storage, "Docs/inner.txt"), "inner");
        File pdf = write(new File(storage, "b.pdf"), "pdf bytes");
        write(new File(storage, "a.jpg"), "jpg");

        final FileManager manager = open();
        ArrayList<String> rows = rows(manager);
        assertEquals("Docs", rows.get(rows.indexOf("Docs")));
        assertTrue(rows.indexOf("Docs") < rows.indexOf(app.getString(R.string.files)));
        assertTrue(rows.indexOf(app.getString(R.string.files)) < rows.indexOf("a.jpg"));
        assertTrue(rows.indexOf("a.jpg") < rows.indexOf("b.pdf"));

        tap(manager, rows.indexOf("Docs"));
        loaded(manager);
        assertTrue(rows(manager).contains("inner.txt"));
        // Back returns to the root with the same rows in the same order.
        manager.onBackPressed();
        loaded(manager);
        assertEquals(rows, rows(manager));

        // Tapping b.pdf gives a chooser around ACTION_VIEW with the pdf MIME type, a content URI
        // and the read grant flag, and reading that URI yields the file's text.
        tap(manager, rows.indexOf("b.pdf"));
        Intent view = chosen(manager);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", view.getData().getScheme());
        assertEquals(read(pdf), readUri(view.getData()));
    }

    @Test
    public void createsRenamesMovesSharesAndDeletes() throws Exception {
        write(new File(storage, "note.txt"), "note");
        final FileManager manager = open();

        shadowOf(manager).clickMenuItem(R.id.createFolder);
        type("Work");
        loaded(manager);
        assertTrue(new File(storage, "Work").isDirectory());

        // Option indexes in the row dialog: 0 shares, 1 moves, 2 renames, 3 deletes and 4 opens
        // details.
        option(manager, rows(manager).indexOf("note.txt"), 2);
        type("plan.txt");
        loaded(manager);
        assertEquals("note", read(new File(storage, "plan.txt")));

        option(manager, rows(manager).indexOf("plan.txt"), 0);
        Intent share = chosen(manager);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share intent carries frominside true, and its EXTRA_STREAM URI reads back the file's
        // text.
        assertTrue(share.getBooleanExtra("frominside", false));
        assertEquals("note", readUri(share.getParcelableExtra(Intent.EXTRA_STREAM)));

        option(manager, rows(manager).indexOf("plan.txt"), 1);
        pickFolder(manager, new File(storage, "Work"));
        // This confirm answers the move prompt; the new file is then polled for before the list is
        // reloaded.
        confirm();
        waitFor(() -> new File(storage, "Work/plan.txt").exists());
        loaded(manager);
        assertFalse(rows(manager).contains("plan.txt"));

        option(manager, rows(manager).indexOf("Work"), 4);
        // Details are shown in a fragment added under the tag calc.
        assertNotNull(manager.getSupportFragmentManager().findFragmentByTag("calc"));

        option(manager, rows(manager).indexOf("Work"), 3);
        confirm();
        waitFor(() -> !new File(storage, "Work").exists());
    }

    @Test
    public void marksSeveralFilesAndMovesThenDeletesThem() throws Exception {
        write(new File(storage, "one.txt"), "1");
        write(new File(storage, "two.txt"), "2");
        write(new File(storage, "three.txt"), "3");
        File target = new File(storage, "Target");
        target.mkdirs();
        final FileManager manager = open();

        // markMultiple makes taps mark rows instead of opening them; button2 moves the marked rows
        // and button3 deletes them.
        shadowOf(manager).clickMenuItem(R.id.markMultiple);
        tap(manager, rows(manager).indexOf("one.txt"));
        tap(manager, rows(manager).indexOf("two.txt"));
        manager.findViewById(R.id.button2).performClick();
        pickFolder(manager, target);
        confirm();
        waitFor(() -> new File(target, "one.txt").exists() && new File(target, "two.txt").exists());
        loaded(manager);
        // Only the marked files move; three.txt stays where it was.
        assertTrue(new File(storage, "three.txt").exists());

        shadowOf(manager).clickMenuItem(R.id.markMultiple);
        tap(manager, rows(manager).indexOf("three.txt"));
        manager.findViewById(R.id.button3).performClick();
        confirm();
        waitFor(() -> !new File(storage, "three.txt").exists());
    }

    @Test
    public void encryptsAFilePickedInTheFileManager() throws Exception {
        File secret = write(new File(storage, "secret.txt"), "the plans");
        // A plain AppCompatActivity hosts EncPopup, and confirming the popup starts
        // EncFileManager.
        AppCompatActivity vault = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new EncPopup().show(vault.getSupportFragmentManager(), "enc");
        idle();
        confirm();
        Intent started = shadowOf(vault).getNextStartedActivity();
        assertEquals(EncFileManager.class.getName(), started.getComponent().getClassName());

        EncFileManager screen = encryptedFiles();
        // menu_add starts a pick for result, and that intent opens a FileManager in which a tap on
        // a file finishes it with a result.
        shadowOf(screen).clickMenuItem(R.id.menu_add);
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        FileManager picker = open(pick.intent);
        tap(picker, rows(picker).indexOf("secret.txt"));
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        // Answers the prompt raised once the picked file arrives; the file is then encrypted into
        // Encrypted under its own name and the plain copy removed.
        confirm();
        final File stored = new File(encrypted, "secret.txt");
        waitFor(() -> stored.exists() && !secret.exists());
        // The stored bytes must not contain the plaintext.
        assertFalse(read(stored).contains("the plans"));
        // The encrypted list shows the name without its .txt extension.
        assertEquals("secret", rows(screen).get(0));
    }

    @Test
    public void decryptsRenamesAndDeletesEncryptedFiles() throws Exception {
        encrypted.mkdirs();
        // Each file is encrypted straight through EncUtils into Encrypted; encryptAndCopy also
        // removes the plain source, as the round-trip test shows.
        new EncUtils().encryptAndCopy(write(new File(storage, "a.txt"), "alpha"), new File(encrypted, "a.txt"));
        new EncUtils().encryptAndCopy(write(new File(storage, "b.txt"), "beta"), new File(encrypted, "b.txt"));
        new EncUtils().encryptAndCopy(write(new File(storage, "c.txt"), "gamma"), new File(encrypted, "c.txt"));
        final EncFileManager screen = encryptedFiles();

        int a = rows(screen).indexOf("a");
        // Option 0 decrypts a back into storage, removing the encrypted file and its row.
        encOption(screen, a, 0);
        waitFor(() -> new File(storage, "a.txt").exists() && rows(screen).size() == 2);
        assertEquals("alpha", read(new File(storage, "a.txt")));
        assertFalse(new File(encrypted, "a.txt").exists());

        // Option 1 renames; the new name keeps the .txt extension on disk while the row drops it.
        encOption(screen, rows(screen).indexOf("b"), 1);
        type("beta-renamed");
        assertTrue(new File(encrypted, "beta-renamed.txt").exists());
        assertTrue(rows(screen).contains("beta-renamed"));

        // Renaming c to a name already taken fails with the failed_rename_file snackbar and leaves
        // c.txt in place.
        encOption(screen, rows(screen).indexOf("c"), 1);
        type("beta-renamed");
        assertEquals(app.getString(R.string.failed_rename_file), snackbarText(screen));
        assertTrue(new File(encrypted, "c.txt").exists());

        // Option 2 deletes at once, leaving only beta-renamed in the list.
        encOption(screen, rows(screen).indexOf("c"), 2);
        assertFalse(new File(encrypted, "c.txt").exists());
        assertEquals(1, rows(screen).size());
    }

    // ---- rules

    @Test
    public void encryptionRoundTripsEveryByteAndRefusesForeignFiles() throws Exception {
        // 100003 bytes from a fixed seed, 3 bytes past a multiple of 16, must decrypt back to the
        // same array; encryption removes the plain file.
        byte[] data = new byte[100_003];
        new java.util.Random(7).nextBytes(data);
        File plain = new File(storage, "data.bin");
        Files.write(plain.toPath(), data);
        File enc = new File(storage, "data.enc");
        EncUtils utils = new EncUtils();

        assertTrue(utils.encryptAndCopy(plain, enc));
        assertFalse(plain.exists());
        assertTrue(utils.decryptAndCopy(enc, plain));
        assertArrayEquals(data, Files.readAllBytes(plain.toPath()));

        // 32 bytes that were never encrypted must make decryptAndCopy throw BadPaddingException,
        // keep the input and leave no output file.
        File notEncrypted = write(new File(storage, "plain.bin"), "0123456789abcdef0123456789abcdef");
        try {
            utils.decryptAndCopy(notEncrypted, new File(storage, "out.bin"));
            throw new AssertionError("decrypted a file that was never encrypted");
        } catch (javax.crypto.BadPaddingException expected) {
        }
        assertTrue(notEncrypted.exists());
        assertFalse(new File(storage, "out.bin").exists());
    }

    @Test
    public void sortsInEachOrderUnderItsOwnLabel() throws Exception {
        // Names, sizes and times are chosen so the six orders all differ: by name a, b, c; by date
        // b (1e9 ms), a (2e9), c (3e9); by size b (1 byte), c (3), a (7).
        File old = write(new File(storage, "b-old-small.txt"), "1");
        File mid = write(new File(storage, "a-mid-big.txt"), "1234567");
        File recent = write(new File(storage, "c-new-mid.txt"), "123");
        old.setLastModified(1_000_000_000L);
        mid.setLastModified(2_000_000_000L);
        recent.setLastModified(3_000_000_000L);
        FileManager manager = open();
        String[][] expected = {
                {"a-mid-big.txt", "b-old-small.txt", "c-new-mid.txt"},
                {"c-new-mid.txt", "b-old-small.txt", "a-mid-big.txt"},
                {"b-old-small.txt", "a-mid-big.txt", "c-new-mid.txt"},
                {"c-new-mid.txt", "a-mid-big.txt", "b-old-small.txt"},
                {"b-old-small.txt", "c-new-mid.txt", "a-mid-big.txt"},
                {"a-mid-big.txt", "c-new-mid.txt", "b-old-small.txt"}};
        int[] labels = {R.string.sortopts_name_asc, R.string.sortopts_name_desc, R.string.sortopts_date_asc,
                R.string.sortopts_date_desc, R.string.sortopts_size_asc, R.string.sortopts_size_desc};
        for (int order = 0; order < 6; order++) {
            // The sort menu items have ids 0 to 5, and each title must match its label string.
            android.view.MenuItem item = shadowOf(manager).getOptionsMenu().findItem(order);
            assertEquals(app.getString(labels[order]), item.getTitle().toString());
            manager.onOptionsItemSelected(item);
            loaded(manager);
            ArrayList<String> rows = rows(manager);
            // Only the last three rows are compared, since folders and the header sort ahead of
            // files.
            assertEquals(expected[order][0], rows.get(rows.size() - 3));
            assertEquals(expected[order][1], rows.get(rows.size() - 2));
            assertEquals(expected[order][2], rows.get(rows.size() - 1));
        }
    }

    @Test
    public void movingOrRenamingOntoAnExistingNameKeepsBothFiles() throws Exception {
        // report.txt exists both in storage and in Target, with different contents.
        write(new File(storage, "report.txt"), "mine");
        write(new File(storage, "other.txt"), "other");
        File target = new File(storage, "Target");
        write(new File(target, "report.txt"), "theirs");
        FileManager manager = open();

        // Renaming other.txt to report.txt keeps both files: the renamed one becomes report_0.txt.
        option(manager, rows(manager).indexOf("other.txt"), 2);
        type("report.txt");
        loaded(manager);
        assertEquals("mine", read(new File(storage, "report.txt")));
        assertEquals("other", read(new File(storage, "report_0.txt")));

        // Moving report.txt into Target, which already has one, lands it as report_0.txt next to
        // the original.
        option(manager, rows(manager).indexOf("report.txt"), 1);
        pickFolder(manager, target);
        confirm();
        waitFor(() -> new File(target, "report_0.txt").exists());
        assertEquals("theirs", read(new File(target, "report.txt")));
        assertEquals("mine", read(new File(target, "report_0.txt")));

        // the unchanged name, and the folder the file is in already, leave it as it is
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With AsyncTasks run inline, renaming to the same name and moving into the folder the
        // file is already in change nothing, so no report_0_0.txt appears.
        option(manager, rows(manager).indexOf("report_0.txt"), 2);
        type("report_0.txt");
        loaded(manager);
        option(manager, rows(manager).indexOf("report_0.txt"), 1);
        pickFolder(manager, storage);
        confirm();
        loaded(manager);
        assertEquals("other", read(new File(storage, "report_0.txt")));
        assertFalse(new File(storage, "report_0_0.txt").exists());
        option(manager, rows(manager).indexOf("report_0.txt"), 2);
        // An empty name is refused with a snackbar that mentions empty.
        type("");
        assertTrue(snackbarText(manager).contains("empty"));
    }

    @Test
    public void aCancelledDeleteLeavesTheFileOutOfTheNextMarking() throws Exception {
        write(new File(storage, "keep-me.txt"), "keep");
        write(new File(storage, "other.txt"), "other");
        FileManager manager = open();
        // The delete is offered and then cancelled with the negative button; a later multiple
        // delete of other.txt must leave keep-me.txt in place.
        option(manager, rows(manager).indexOf("keep-me.txt"), 3);
        press(DialogInterface.BUTTON_NEGATIVE);

        shadowOf(manager).clickMenuItem(R.id.markMultiple);
        tap(manager, rows(manager).indexOf("other.txt"));
        manager.findViewById(R.id.button3).performClick();
        confirm();
        waitFor(() -> !new File(storage, "other.txt").exists());
        assertTrue(new File(storage, "keep-me.txt").exists());
    }

    @Test
    public void theEncryptionPopupStopsShowingOnceTicked() throws Exception {
        AppCompatActivity vault = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new EncPopup().show(vault.getSupportFragmentManager(), "enc");
        idle();
        // Ticking the popup's check box and confirming turns off the showEncPop switch in
        // PrefManager.
        CheckBox box = find(dialog().getWindow().getDecorView(), CheckBox.class);
        box.setChecked(true);
        confirm();
        assertFalse(PrefManager.getInstance(app).switchers("showEncPop"));
    }

    @Test
    public void aDecryptionDropsItsOwnFileWhenAnotherIsTappedMeanwhile() throws Exception {
        encrypted.mkdirs();
        new EncUtils().encryptAndCopy(write(new File(storage, "a.txt"), "alpha"), new File(encrypted, "a.txt"));
        new EncUtils().encryptAndCopy(write(new File(storage, "b.txt"), "beta"), new File(encrypted, "b.txt"));
        final EncFileManager screen = encryptedFiles();

        // the decryption waits in the queue while the user taps another file
        ArrayList<Runnable> queued = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the decryption of a waits while b is tapped;
        // running the queue afterwards must still remove a's row and leave b as the only row.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        encOption(screen, rows(screen).indexOf("a"), 0);
        tap(screen, rows(screen).indexOf("b"));
        queued.forEach(Runnable::run);
        waitFor(() -> new File(storage, "a.txt").exists() && rows(screen).size() == 1);
        assertEquals("b", rows(screen).get(0));
    }

    @Test
    public void aLongPressOnAFolderOpensItsOptionsWithoutEnteringIt() throws Exception {
        write(new File(storage, "Docs/inner.txt"), "inner");
        FileManager manager = open();
        ListView list = list(manager);
        // The child index is the row's position minus the first visible position; the press lands
        // 10 px in at mid-height and lasts twice the long-press timeout, and it must open a dialog
        // without entering Docs.
        View row = list.getChildAt(rows(manager).indexOf("Docs") - list.getFirstVisiblePosition());
        longPress(list, row.getLeft() + 10, row.getTop() + row.getHeight() / 2f, android.view.ViewConfiguration.getLongPressTimeout() * 2);
        loaded(manager);
        assertTrue(dialog().isShowing());
        assertTrue(rows(manager).contains("Docs"));
    }

    @Test
    public void aFoldersDetailsCountAfreshWhenTheScreenComesBack() throws Exception {
        write(new File(storage, "Docs/a.txt"), "a");
        write(new File(storage, "Docs/Sub/b.txt"), "b");
        ActivityController<FileManager> screen = Robolectric.buildActivity(FileManager.class, new Intent(app, FileManager.class)).setup();
        loaded(screen.get());
        // A details dialog for Docs, which holds a file and a subfolder with another file.
        com.ixravel.util.Calculator details = com.ixravel.util.Calculator.getInstance(new File(storage, "Docs").getPath());
        details.show(screen.get().getSupportFragmentManager(), "details");
        idle();
        final ListView rows = details.getView().findViewById(R.id.listView1);
        waitFor(() -> rows.getAdapter() != null);
        ArrayList<String> first = values(rows);
        final android.widget.ListAdapter shown = rows.getAdapter();
        // After the screen goes through pause, stop, restart, start and resume, the list must get
        // a new adapter holding the same values, so the details are counted again.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> rows.getAdapter() != shown);
        assertEquals(first, values(rows));
    }

    /** The values the details dialog shows, row by row. */
    private static ArrayList<String> values(ListView rows) {
        ArrayList<String> values = new ArrayList<>();
        // textView2 holds each row's value.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            values.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.textView2)).getText().toString());
        return values;
    }
}
