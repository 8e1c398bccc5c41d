/*
 * Robolectric tests that drive the pictures vault through its screens and then check the files,
 * database rows and fake media store it leaves behind. Each test lays out album folders under the
 * vault's pictures folder, holding real JPEGs stored under encoded names, and opens the album list
 * or an album grid. It then clicks, long-presses, picks menu items and confirms dialogs through
 * the helpers, which chain: browser() gives the list, openAlbum() builds the ThumbView that the
 * list started, and select, actionItem and confirm act on the open album and its dialog. The last
 * tests call the name encoder, the sorter and the media database directly.
 */
package com.ixravel.picture;

import static com.ixravel.tools.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;
import com.ixravel.R;
import com.ixravel.camera.CameraKitActivity;
import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.internalhide.InternalHiderNew;
import com.ixravel.internalhide.MediaItem;
import com.ixravel.objects.SingleTon;
import com.ixravel.util.MediaDatabase;
import com.ixravel.util.PrefManager;
import com.ixravel.util.RotationUtils;
import com.ixravel.util.Singletons;
import com.ixravel.util.views.SlideshowView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Native graphics mode makes Bitmap.compress write real JPEG bytes, so the cover, thumbnail and
 * gallery code have actual images to decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {
    /**
     * storage is the default root for unhidden pictures, which go to storage/<album> when the
     * database has no row for them. pictures is set in setUp rather than here because it comes
     * from PrefManager after the reset.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    private File pictures;

    @Before
    public void setUp() throws Exception {
        // The pictures path is read only after the reset, so it comes from the PrefManager
        // instance that the code under test will also use.
        Singletons.reset();
        pictures = new File(PrefManager.getInstance(app).getMyPictures());
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
    }

    // ---- helpers

    private static void jpeg(File file) throws IOException {
        // Creating the parent lets callers write into folders that don't exist yet, such as
        // ".thumbs/..." inside an album or DCIM/Camera under storage.
        file.getParentFile().mkdirs();
        // A 40 by 30 solid blue bitmap compressed at quality 80 gives a small, decodable picture.
        // Every file made here has the same content.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    /** An album of the vault holding the named pictures under their encoded names. */
    private File album(String name, String... pictureNames) throws IOException {
        // The folder is created even when no names are given, so album("Empty") makes an album
        // that lists with a count of 0.
        File album = new File(pictures, name);
        album.mkdirs();
        // Pictures are stored under HIPEncoder.encodeName of their real name, the form the vault
        // reads. Tests find them again with encoded().
        for (String picture : pictureNames) jpeg(new File(album, HIPEncoder.encodeName(picture)));
        return album;
    }

    /**
     * Gives the path a picture with this real name has inside the album, so a test can check that
     * it arrived or left after a move, delete or unhide.
     */
    private static File encoded(File album, String name) {
        return new File(album, HIPEncoder.encodeName(name));
    }

    /** The album list as the vault opens it: no extras. */
    private static PicsBrowserNew browser() throws InterruptedException {
        // setup() takes the activity through create, start and resume. The list is read only once
        // progressBar1 is GONE, which marks that loading has finished.
        final PicsBrowserNew browser = Robolectric.buildActivity(PicsBrowserNew.class).setup().get();
        waitFor(() -> browser.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return browser;
    }

    private static ListView albums(PicsBrowserNew browser) {
        return browser.findViewById(R.id.list);
    }

    /**
     * Inflates a fresh row from the adapter and reads the text of one view in it, such as
     * folderName or folderStats, so the test doesn't depend on which rows are laid out.
     */
    private static String albumRow(PicsBrowserNew browser, int position, int id) {
        View row = albums(browser).getAdapter().getView(position, null, albums(browser));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ActivityController<ThumbView> openAlbum(PicsBrowserNew browser, int position) throws InterruptedException {
        // The click makes the browser start ThumbView for a result. Robolectric only records that
        // start, so the test takes the recorded intent and builds the activity itself.
        albums(browser).performItemClick(null, position, position);
        IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        final ActivityController<ThumbView> controller = Robolectric.buildActivity(ThumbView.class, started.intent).setup();
        waitFor(() -> controller.get().findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return controller;
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recyclerView1);
    }

    private static View cell(Activity activity, int position) {
        // findViewByPosition returns null for a position that isn't laid out, so tests only use
        // the first few positions of small albums.
        return grid(activity).getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses a picture, which starts mark mode with it selected. */
    private static void select(ThumbView album, int position) {
        // The long press starts the action mode that actionItem reads, so select must come before
        // actionItem.
        cell(album, position).performLongClick();
        idle();
    }

    private static void actionItem(ThumbView album, int id) {
        // Runs a contextual action through album.actionMode's menu, the same path as tapping it in
        // the action bar.
        album.actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static void confirm() {
        // Presses the positive button of the dialog that dialog() returns. Any text field must be
        // filled with typeInDialog before this.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void typeInDialog(String text) {
        // Only sets the EditText's text. The dialog stays open until confirm.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    private static void longPressAlbum(PicsBrowserNew browser, int position, int option) {
        ListView list = albums(browser);
        // Calls the long-click listener directly with a null view, then picks an option by index
        // in the dialog's list. In these tests 0 leads to renaming, 1 to unhiding the album, 2 to
        // deleting it and 3 to its details.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
        dialog().getListView().performItemClick(null, option, option);
        idle();
    }

    private static void grantStorage() {
        // Granted on the application's shadow, so the camera screen finds camera, audio and
        // storage access already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private FakeMediaStore mediaStore() {
        // Registers the fake under the "media" authority that MediaStore URIs use, so the app's
        // resolver calls reach it. The returned instance lets a test seed rows and check
        // store.rows.
        return Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
    }

    /** The rows of the details dialog once it has counted, title to value. */
    private static java.util.Map<String, String> details(androidx.fragment.app.FragmentActivity activity) throws InterruptedException {
        // The dialog is a fragment tagged "calc", and its totals are read only after its
        // progressBar1 goes away.
        idle();
        final View view = activity.getSupportFragmentManager().findFragmentByTag("calc").getView();
        waitFor(() -> view.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        ListView list = view.findViewById(R.id.listView1);
        java.util.Map<String, String> rows = new java.util.HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Maps the title in textView1 to the value in textView2. A repeated title keeps only
            // its last value.
            rows.put(((TextView) row.findViewById(R.id.textView1)).getText().toString(),
                    ((TextView) row.findViewById(R.id.textView2)).getText().toString());
        }
        return rows;
    }

    // ---- jobs

    @Test
    public void listsTheAlbumsWithTheirCoversAndCounts() throws Exception {
        // Trips holds two pictures plus a ".thumbnail" cover, and Empty holds nothing. The checks
        // show that the cover isn't counted ("2"), that the albums sort by name with Empty first,
        // and that the cover loads as a bitmap.
        File trips = album("Trips", "a.jpg", "b.jpg");
        jpeg(new File(trips, ".thumbnail"));
        album("Empty");

        PicsBrowserNew browser = browser();

        assertEquals(2, albums(browser).getAdapter().getCount());
        assertEquals("Empty", albumRow(browser, 0, R.id.folderName));
        assertEquals("0", albumRow(browser, 0, R.id.folderStats));
        assertEquals("Trips", albumRow(browser, 1, R.id.folderName));
        assertEquals("2", albumRow(browser, 1, R.id.folderStats));
        View row = albums(browser).getAdapter().getView(1, null, albums(browser));
        assertTrue(((ImageView) row.findViewById(R.id.folder_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void createsRenamesAndDeletesAnAlbum() throws Exception {
        final PicsBrowserNew browser = browser();

        // Creating an album from the options menu makes a real folder under pictures once the name
        // is confirmed.
        shadowOf(browser).clickMenuItem(R.id.createFolder);
        typeInDialog("Family");
        confirm();
        waitFor(() -> albums(browser).getAdapter().getCount() == 1);
        assertTrue(new File(pictures, "Family").isDirectory());

        // Option 0 renames. The old folder must be gone, not copied.
        longPressAlbum(browser, 0, 0);
        typeInDialog("Relatives");
        confirm();
        waitFor(() -> albumRow(browser, 0, R.id.folderName).equals("Relatives"));
        assertFalse(new File(pictures, "Family").exists());

        // Renaming Relatives to the name of the existing album Zoo must keep the Relatives picture
        // and leave Zoo a folder. The test then removes Zoo itself and resumes, so the list
        // reloads with one album.
        album("Zoo");
        File relatives = album("Relatives", "a.jpg");
        browser.onResume();
        waitFor(() -> albums(browser).getAdapter().getCount() == 2);
        longPressAlbum(browser, 0, 0);
        typeInDialog("Zoo");
        confirm();
        assertTrue(encoded(relatives, "a.jpg").exists());
        assertTrue(new File(pictures, "Zoo").isDirectory());
        FileUtils.IO.deleteDirectory(new File(pictures, "Zoo"));
        browser.onResume();
        waitFor(() -> albums(browser).getAdapter().getCount() == 1);

        // Option 2 deletes the whole album after confirmation, folder included.
        longPressAlbum(browser, 0, 2);
        confirm();
        waitFor(() -> albums(browser).getAdapter().getCount() == 0);
        assertFalse(new File(pictures, "Relatives").exists());
    }

    @Test
    public void unhidesEachWholeAlbumToItsOwnFolderAndCountsOnlyItsPictures() throws Exception {
        // Registered so any media-store calls during unhiding reach the fake. This test doesn't
        // check its rows.
        mediaStore();
        File trip = album("Trip", "a.jpg", "b.jpg");
        album("Zoo", "c.jpg");
        // Thumbnails in .thumbs carry the same encoded names as the pictures. The details count
        // must still be 2, both from the list's option 3 and from inside the album.
        jpeg(new File(trip, ".thumbs/" + HIPEncoder.encodeName("a.jpg")));
        jpeg(new File(trip, ".thumbs/" + HIPEncoder.encodeName("b.jpg")));
        final PicsBrowserNew browser = browser();
        longPressAlbum(browser, 0, 3);
        assertEquals("2", details(browser).get(app.getString(R.string.files)));
        ThumbView inside = openAlbum(browser, 0).get();
        shadowOf(inside).clickMenuItem(R.id.details);
        assertEquals("2", details(inside).get(app.getString(R.string.files)));

        // Trip has no database row, so the unhide dialog offers storage/Trip. Once done, pictures
        // are there under their real names and the album leaves the list.
        longPressAlbum(browser, 0, 1);
        assertEquals(new File(storage, "Trip").getAbsolutePath(), find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        confirm();
        waitFor(() -> new File(storage, "Trip/b.jpg").exists() && albums(browser).getAdapter().getCount() == 1);

        // Zoo is now at position 0, and it must go to its own storage/Zoo, not into Trip's folder.
        longPressAlbum(browser, 0, 1);
        assertEquals(new File(storage, "Zoo").getAbsolutePath(), find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        confirm();
        waitFor(() -> new File(storage, "Zoo/c.jpg").exists());
    }

    @Test
    public void picksSeveralPicturesForAnotherScreen() throws Exception {
        // In pick-multiple mode, a tap selects a picture instead of opening it. pickMultiple
        // returns the two chosen paths in EXTRA_STREAM and finishes.
        File trips = album("Trips", "a.jpg", "b.jpg", "c.jpg");
        Intent pick = new Intent(app, ThumbView.class).putExtra("directory", trips.getPath())
                .putExtra("isPickIntent", true).putExtra("isPickMultiple", true);
        final ThumbView album = Robolectric.buildActivity(ThumbView.class, pick).setup().get();
        waitFor(() -> album.findViewById(R.id.progressBar1).getVisibility() == View.GONE);

        cell(album, 0).performClick();
        cell(album, 2).performClick();
        shadowOf(album).clickMenuItem(R.id.pickMultiple);
        ArrayList<String> picked = shadowOf(album).getResultIntent().getStringArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, picked.size());
        assertTrue(album.isFinishing());
    }

    @Test
    public void opensAnAlbumAsAGridOfThumbnailsAndSortsIt() throws Exception {
        // Pictures are written in the order b, a, c. The wait below passes once .thumbs holds one
        // thumbnail per picture.
        final File trips = album("Trips", "b.jpg", "a.jpg", "c.jpg");
        ThumbView album = openAlbum(browser(), 0).get();

        assertEquals(3, grid(album).getAdapter().getItemCount());
        waitFor(() -> new File(trips, ".thumbs").list() != null && new File(trips, ".thumbs").list().length == 3);

        // Menu item 1 switches to sort order 1, which puts c first, as
        // theSortOrdersGoByTheRealNameDateAndSize shows. Tapping cell 0 then publishes the sorted
        // list to SingleTon.filesList.
        shadowOf(album).clickMenuItem(1);
        idle();
        cell(album, 0).performClick();
        assertEquals("c.jpg", HIPEncoder.decodeName(SingleTon.filesList[0]));
        assertEquals(1, PrefManager.getInstance(app).getPicturesSortOrder());
    }

    @Test
    public void showsAPictureFullScreenSwipesToTheNextAndRunsTheSlideshow() throws Exception {
        album("Trips", "a.jpg", "b.jpg", "c.jpg");
        ThumbView album = openAlbum(browser(), 0).get();

        // Tapping cell 1 starts Gallery for a result, and the pager opens on that same position.
        cell(album, 1).performClick();
        IntentForResult viewing = shadowOf(album).getNextStartedActivityForResult();
        Gallery gallery = Robolectric.buildActivity(Gallery.class, viewing.intent).setup().get();
        ViewPager pager = find(gallery.getWindow().getDecorView(), ViewPager.class);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        idle();
        // After the swipe to item 2, the last pager child is checked against the real names, since
        // its content description holds a decoded name.
        ImageView shown = find(pager.getChildAt(pager.getChildCount() - 1), ImageView.class);
        assertTrue(Arrays.asList("a.jpg", "b.jpg", "c.jpg").contains(shown.getContentDescription().toString()));
        assertEquals(2, pager.getCurrentItem());

        // The slideshow starts from the first picture, a.jpg, whichever one the pager showed.
        shadowOf(album).clickMenuItem(R.id.slideshow);
        Gallery slideshowScreen = Robolectric.buildActivity(Gallery.class, shadowOf(album).getNextStartedActivity()).setup().get();
        final SlideshowView slideshow = find(slideshowScreen.getWindow().getDecorView(), SlideshowView.class);
        waitFor(() -> slideshow.getCurrentFilePath() != null);
        assertEquals("a.jpg", HIPEncoder.decodeName(new File(slideshow.getCurrentFilePath()).getName()));
    }

    @Test
    public void hidesPicturesFromThePhonesGalleryIntoAnAlbum() throws Exception {
        // Two camera pictures are seeded into the fake store with their file paths. IMG_1 carries
        // an orientation of 90, which must end up in the album's rotation file.
        final FakeMediaStore store = mediaStore();
        File camera = new File(storage, "DCIM/Camera");
        for (int i = 1; i <= 2; i++) {
            jpeg(new File(camera, "IMG_" + i + ".jpg"));
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, new File(camera, "IMG_" + i + ".jpg").getPath());
            row.put(MediaStore.Images.Media.TITLE, "IMG_" + i);
            row.put(MediaStore.Images.Media.DATE_ADDED, i);
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
            row.put(MediaStore.Images.Media.ORIENTATION, i == 1 ? 90 : 0);
            store.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        File trips = album("Trips");
        ThumbView album = openAlbum(browser(), 0).get();

        shadowOf(album).clickMenuItem(R.id.from_gallery);
        // The hider is built from the intent the album started. The wait needs both gallery rows
        // in the grid and spinner1 visible.
        final InternalHiderNew hider = Robolectric.buildActivity(InternalHiderNew.class, shadowOf(album).getNextStartedActivity()).setup().get();
        waitFor(() -> hider.findViewById(R.id.spinner1).getVisibility() == View.VISIBLE && grid(hider).getAdapter().getItemCount() == 2);
        cell(hider, 0).performClick();
        cell(hider, 1).performClick();
        hider.findViewById(R.id.button1).performClick();
        confirm();
        // Hiding deletes each picture's store row by _id, so an empty store plus a re-enabled
        // button1 marks the end of the job.
        waitFor(() -> store.rows.isEmpty() && hider.findViewById(R.id.button1).isEnabled());

        File hidden = encoded(trips, "IMG_1.jpg");
        assertTrue(hidden.exists());
        assertTrue(encoded(trips, "IMG_2.jpg").exists());
        // The database keeps the folder each hidden picture came from, keyed by album, encoded
        // name and type 1. Unhiding uses it as the default destination.
        assertEquals(camera.getAbsolutePath(), MediaDatabase.getDatabase(app).getUnhidePath("Trips", hidden.getName(), 1));
        // The 90 degrees from the store row is saved in the album's rotation file under the
        // encoded name.
        assertEquals(Integer.valueOf(90), RotationUtils.readRotationFile(trips.getPath()).get(hidden.getName()));
    }

    @Test
    public void unhidesPicturesToWhereTheyCameFromOrToAPickedFolder() throws Exception {
        FakeMediaStore store = mediaStore();
        File camera = new File(storage, "DCIM/Camera");
        File screenshots = new File(storage, "Pictures/Screenshots");
        File picked = new File(screenshots, "Picked");
        picked.mkdirs();
        MediaDatabase.getDatabase(app).getWritableDatabase();
        File trips = album("Trips", "a.jpg", "b.jpg");
        ArrayList<MediaItem> items = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            MediaItem item = new MediaItem();
            item.filename = HIPEncoder.encodeName(name);
            // a.jpg is recorded as coming from the camera folder and b.jpg from screenshots, so
            // the two unhides offer different defaults.
            item.origPath = new File(name.equals("a.jpg") ? camera : screenshots, name).getPath();
            item.type = 1;
            items.add(item);
        }
        MediaDatabase.getDatabase(app).addItems("Trips", items);
        ThumbView album = openAlbum(browser(), 0).get();

        select(album, 0);
        album.findViewById(R.id.button1).performClick();
        // The default destination is the recorded origin's folder. After unhiding, the file is
        // back under its real name and the fake store has gained one row for it.
        assertEquals(camera.getAbsolutePath(), find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        confirm();
        waitFor(() -> new File(camera, "a.jpg").exists());
        assertFalse(encoded(trips, "a.jpg").exists());
        assertEquals(1, store.rows.size());

        // With a.jpg gone, b.jpg is now cell 0. The image button opens FolderSelector instead of
        // accepting the default.
        select(album, 0);
        album.findViewById(R.id.button1).performClick();
        assertEquals(screenshots.getAbsolutePath(), find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        find(dialog().getWindow().getDecorView(), android.widget.ImageButton.class).performClick();
        IntentForResult picking = shadowOf(album).getNextStartedActivityForResult();
        FolderSelector selector = Robolectric.buildActivity(FolderSelector.class, picking.intent).setup().get();
        ListView folders = selector.findViewById(R.id.listView1);
        folders.performItemClick(null, 1, 1);
        selector.findViewById(R.id.button1).performClick();
        // The selector returns the chosen folder as the result intent's action. Robolectric
        // doesn't deliver results by itself, so the test hands it to the album with receiveResult
        // before confirming.
        assertEquals(picked.getAbsolutePath(), shadowOf(selector).getResultIntent().getAction());
        shadowOf(album).receiveResult(picking.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        idle();
        confirm();
        waitFor(() -> new File(picked, "b.jpg").exists());
        assertFalse(encoded(trips, "b.jpg").exists());
    }

    @Test
    public void movesAPictureToAnotherAlbumUnderANameThatStillDecodes() throws Exception {
        File trips = album("Trips", "a.jpg", "b.jpg");
        final File other = album("Other", "a.jpg");
        // Albums sort by name, so Other is position 0 and Trips is 1.
        ThumbView album = openAlbum(browser(), 1).get();

        select(album, 0);
        // Button2 moves the selection into Other, which already holds an a.jpg. The moved picture
        // must arrive as a_0.jpg, and its stored name must still decode to that real name.
        album.findViewById(R.id.button2).performClick();
        confirm();
        waitFor(() -> other.list().length == 3);

        assertFalse(encoded(trips, "a.jpg").exists());
        assertTrue(encoded(other, "a_0.jpg").exists());
        assertEquals("a_0.jpg", HIPEncoder.decodeName(encoded(other, "a_0.jpg").getName()));
    }

    @Test
    public void deletesAPicture() throws Exception {
        final File trips = album("Trips", "a.jpg", "b.jpg");
        ThumbView album = openAlbum(browser(), 0).get();

        // Button3 deletes the selection. The file must go and the grid must shrink to one item.
        select(album, 1);
        album.findViewById(R.id.button3).performClick();
        confirm();
        waitFor(() -> !encoded(trips, "b.jpg").exists());
        waitFor(() -> grid(album).getAdapter().getItemCount() == 1);
    }

    @Test
    public void renamesAPictureAndItsDatabaseRow() throws Exception {
        MediaDatabase.getDatabase(app).getWritableDatabase();
        File trips = album("Trips", "a.jpg");
        MediaItem item = new MediaItem();
        item.filename = HIPEncoder.encodeName("a.jpg");
        item.origPath = new File(storage, "DCIM/a.jpg").getPath();
        item.type = 1;
        MediaDatabase.getDatabase(app).addItems("Trips", new ArrayList<>(Arrays.asList(item)));
        ThumbView album = openAlbum(browser(), 0).get();

        select(album, 0);
        actionItem(album, R.id.menu_rename);
        // The rename dialog shows the name without its extension. Typing "beach" keeps ".jpg", and
        // the database row follows the new encoded name, so the unhide path stays DCIM.
        assertEquals("a", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        typeInDialog("beach");
        confirm();

        assertTrue(encoded(trips, "beach.jpg").exists());
        assertEquals(new File(storage, "DCIM").getAbsolutePath(),
                MediaDatabase.getDatabase(app).getUnhidePath("Trips", HIPEncoder.encodeName("beach.jpg"), 1));
    }

    @Test
    public void setsTheCoverShowsDetailsAndSharesThroughTheFileProvider() throws Exception {
        File trips = album("Trips", "a.jpg");
        ThumbView album = openAlbum(browser(), 0).get();

        select(album, 0);
        // Setting the cover writes ".thumbnail" in the album. Details then adds the "calc"
        // fragment.
        actionItem(album, R.id.menu_album_cover);
        assertTrue(new File(trips, ".thumbnail").exists());

        actionItem(album, R.id.menu_details);
        assertNotNull(album.getSupportFragmentManager().findFragmentByTag("calc"));

        actionItem(album, R.id.menu_share);
        // Share starts a chooser whose EXTRA_INTENT carries the stream URI. The URI path uses the
        // decoded real name, yet the bytes read through the file provider must equal the stored
        // encoded file.
        Intent share = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.ixravel.files/Pictures/Trips/a.jpg", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(encoded(trips, "a.jpg").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void takesAPhotoIntoTheAlbumWithTheCamera() throws Exception {
        grantStorage();
        final File trips = album("Trips");
        final ActivityController<ThumbView> album = openAlbum(browser(), 0);

        shadowOf(album.get()).clickMenuItem(R.id.from_camera);
        CameraKitActivity camera = Robolectric.buildActivity(CameraKitActivity.class, shadowOf(album.get()).getNextStartedActivity()).setup().get();
        // The record button saves a photo straight into Trips. Pausing and resuming the album
        // makes its grid pick up the new file.
        camera.findViewById(R.id.record_button).performClick();
        waitFor(() -> trips.list().length == 1);
        Thread.sleep(100);
        album.pause().resume();

        waitFor(() -> grid(album.get()).getAdapter().getItemCount() == 1);
    }

    // ---- rules

    @Test
    public void vaultNamesRoundTripAndOldNamesStillRead() {
        // Each name must survive an encode and decode unchanged, and its stored form must not
        // contain "/", so it stays a single file name inside the album. The names include
        // non-ASCII letters, "?" and ">".
        for (String name : new String[]{"IMG_1.jpg", "über die Brücke.png", "a??b>>.jpg", "ÿÿÿ.gif"}) {
            String stored = HIPEncoder.encodeName(name);
            assertFalse(stored, stored.contains("/"));
            assertEquals(name, HIPEncoder.decodeName(stored));
        }
        // A stored name ending in ".bin" still decodes, with ".jpg" as its extension, and a name
        // never encoded passes through as it is.
        assertEquals("photo.jpg", HIPEncoder.decodeName("photo.bin"));
        assertEquals("plain.jpg", HIPEncoder.decodeName("plain.jpg"));
    }

    @Test
    public void theSortOrdersGoByTheRealNameDateAndSize() throws Exception {
        File trips = album("Trips", "b.jpg", "C.jpg", "a.jpg");
        File a = encoded(trips, "a.jpg"), b = encoded(trips, "b.jpg"), c = encoded(trips, "C.jpg");
        // Modified times are a 3000, b 1000 and C 2000. Writing b's 10 bytes changes its time, so
        // it is set again afterwards. b is then the only file whose size differs from the others.
        a.setLastModified(3000);
        b.setLastModified(1000);
        c.setLastModified(2000);
        Files.write(b.toPath(), new byte[10]);
        b.setLastModified(1000);
        File[] files = {b, c, a};

        // Orders 0 and 1 compare real names without case, giving a, b, C and the reverse. Orders 2
        // and 3 compare modified times, giving b, C, a and a, C, b. Orders 4 and 5 compare size,
        // and only b's position is checked: first, then last.
        assertArrayEquals(new File[]{a, b, c}, HIPEncoder.Sort.sort(files.clone(), 0));
        assertArrayEquals(new File[]{c, b, a}, HIPEncoder.Sort.sort(files.clone(), 1));
        assertArrayEquals(new File[]{b, c, a}, HIPEncoder.Sort.sort(files.clone(), 2));
        assertArrayEquals(new File[]{a, c, b}, HIPEncoder.Sort.sort(files.clone(), 3));
        assertEquals(b, HIPEncoder.Sort.sort(files.clone(), 4)[0]);
        assertEquals(b, HIPEncoder.Sort.sort(files.clone(), 5)[2]);
    }

    @Test
    public void theUnhidePathIsReadFromTheDatabaseOrFallsBackToTheStorageRoot() throws Exception {
        MediaDatabase db = MediaDatabase.getDatabase(app);
        MediaItem item = new MediaItem();
        item.filename = "x~";
        item.origPath = new File(storage, "DCIM/Camera/x.jpg").getPath();
        item.type = 1;
        db.addItems("Trips", new ArrayList<>(Arrays.asList(item)));

        // The unhide path is the folder of the recorded origin, DCIM/Camera for x.jpg. A name
        // without a row gives null.
        assertEquals(new File(storage, "DCIM/Camera").getAbsolutePath(), db.getUnhidePath("Trips", "x~", 1));
        assertNull(db.getUnhidePath("Trips", "y~", 1));

        album("Trips", "y.jpg");
        ThumbView album = openAlbum(browser(), 0).get();
        select(album, 0);
        album.findViewById(R.id.button1).performClick();
        // With no row for y.jpg, the unhide dialog falls back to storage/<album name>.
        assertEquals(storage + "/Trips", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
    }

    @Test
    public void anEmptyAlbumOffersOnlyToAddPictures() throws Exception {
        album("Empty");
        ThumbView album = openAlbum(browser(), 0).get();

        // An empty album still offers menu_add, but it has no sortBy item.
        assertEquals(0, grid(album).getAdapter().getItemCount());
        assertNotNull(shadowOf(album).getOptionsMenu().findItem(R.id.menu_add));
        assertNull(shadowOf(album).getOptionsMenu().findItem(R.id.sortBy));
    }

    @Test
    public void theFirstScanIndexesTheAlbumsBesideAPlainFile() throws Exception {
        album("Trips", "a.jpg");
        // A plain file in the pictures root must not stop the scan. The Trips album is still
        // indexed with its one picture.
        Files.write(new File(PrefManager.getInstance(app).getMyPictures(), "loose.txt").toPath(), new byte[]{1});
        assertEquals(1, MediaDatabase.getDatabase(app).getMediaItems("Trips", MediaDatabase.MediaTypes._pictures).size());
    }
}
