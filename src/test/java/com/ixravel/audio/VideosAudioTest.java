/*
 * Robolectric tests driving the Videos (folderType 2) and Audio (folderType 3) screens end to end.
 * Album folders are written on disk under the paths PrefManager gives, and the albums and
 * album-file screens are built as activities. The tests press menu items, rows and dialog buttons
 * through the Ui helpers. Background work is awaited with waitFor and pending main-thread work run
 * with idle. The files helper binds a real AudioPlayerService, kept in a field for tearDown.
 */
package com.ixravel.audio;

import static com.ixravel.tools.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.ixravel.R;
import com.ixravel.internalhide.MediaItem;
import com.ixravel.util.MediaDatabase;
import com.ixravel.util.PrefManager;
import com.ixravel.util.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideosAudioTest {
    /**
     * The test application, used for files, prefs, strings and the service binding.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        prefs = PrefManager.getInstance(app);
        // Opening the database writably up front creates its tables before any screen queries
        // them.
        MediaDatabase.getDatabase(app).getWritableDatabase();
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
        // A playing service's timer posts progress to the main thread until the service is gone.
        if (service != null) service.destroy();
    }

    private ServiceController<AudioPlayerService> service;

    // ---- helpers

    private File album(int folderType, String name, String... files) throws IOException {
        // Any folderType other than 2 goes under the audio folder. Each file holds its own name's
        // bytes, so no file is empty.
        File album = new File(folderType == 2 ? prefs.getMyVideos() : prefs.getMyAudio(), name);
        album.mkdirs();
        for (String file : files)
            Files.write(new File(album, file).toPath(), file.getBytes());
        return album;
    }

    /** The Videos or Audio tile's screen: the albums. */
    private GenericFolderActivity albums(int folderType) throws InterruptedException {
        Intent open = new Intent(app, GenericFolderActivity.class).putExtra("folderType", folderType);
        final GenericFolderActivity screen = Robolectric.buildActivity(GenericFolderActivity.class, open).setup().get();
        // Albums load in the background; the screen is ready once its progress bar is no longer
        // visible.
        waitFor(() -> screen.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
        return screen;
    }

    /**
     * Builds each row's view from the adapter rather than reading on-screen children, so rows off
     * screen count too. textId picks which TextView to read.
     */
    private static ArrayList<String> rows(Activity screen, int textId) {
        ListView list = screen.findViewById(R.id.list);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return rows;
    }

    private static void albumOption(GenericFolderActivity screen, int position, int option) {
        ListView list = screen.findViewById(R.id.list);
        // Calls the long-click listener with a null view to open the album's options dialog,
        // passing the position as the id too.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
        // Picks an option by its index in the dialog list, then presses OK. In these tests 0
        // renames, 1 unhides, 2 deletes and 3 opens a fragment tagged calc.
        dialog().getListView().performItemClick(null, option, option);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** An album's files as the albums screen opens them, with the audio service bound. */
    private VideoBrowserChild files(GenericFolderActivity albums, int position) throws InterruptedException {
        ListView list = albums.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        // Robolectric only records started activities, so the files screen is built from the
        // intent the album click produced.
        Intent started = shadowOf(albums).getNextStartedActivity();
        service = Robolectric.buildService(AudioPlayerService.class).create();
        // Answers the bind with this service's binder, so the files screen gets the real service
        // object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.get().onBind(null));
        final VideoBrowserChild screen = Robolectric.buildActivity(VideoBrowserChild.class, started).setup().get();
        // The files screen is ready once its progress bar is GONE.
        waitFor(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return screen;
    }

    private static void tapFile(VideoBrowserChild screen, int position) {
        ListView list = screen.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        idle();
    }

    // ---- jobs

    @Test
    public void albumsAreListedCreatedRenamedDeletedAndSorted() throws Exception {
        album(2, "Trips", "a.mp4", "b.mp4");
        album(2, "Birthday", "c.mp4");
        GenericFolderActivity screen = albums(2);

        shadowOf(screen).clickMenuItem(R.id.createFolder);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Concerts");
        // Creating Concerts makes its folder on disk at once.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(prefs.getMyVideos(), "Concerts").isDirectory());

        // A fresh albums screen, so the list includes Concerts.
        final GenericFolderActivity again = albums(2);
        // Renaming Birthday to an existing album's name must fail with a snackbar and leave c.mp4
        // in place.
        albumOption(again, rows(again, R.id.folderName).indexOf("Birthday"), 0);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Concerts");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> app.getString(R.string.error_rename_folder).equals(snackbarText(again)));
        assertTrue(new File(prefs.getMyVideos(), "Birthday/c.mp4").exists());

        albumOption(again, rows(again, R.id.folderName).indexOf("Trips"), 0);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Holidays");
        press(DialogInterface.BUTTON_POSITIVE);
        // Renaming Trips moves its files into Holidays.
        waitFor(() -> new File(prefs.getMyVideos(), "Holidays/a.mp4").exists());

        // albumOption presses OK once; deleting needs a second confirmation.
        albumOption(again, rows(again, R.id.folderName).indexOf("Concerts"), 2);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !new File(prefs.getMyVideos(), "Concerts").exists());

        albumOption(again, 0, 3);
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("calc"));

        // the saved order, A to Z and Z to A, holds when the albums are opened again
        for (int order : new int[]{0, 1}) {
            // Menu ids 0 and 1 select the orders. Birthday and Holidays remain, so the first row
            // after reopening is Birthday for 0 and Holidays for 1.
            shadowOf(again).clickMenuItem(order);
            assertEquals(order == 0 ? "Birthday" : "Holidays", rows(albums(2), R.id.folderName).get(0));
        }
    }

    @Test
    public void aWholeAlbumIsUnhiddenIntoAFolderOfItsName() throws Exception {
        File songs = album(3, "Songs", "a.mp3", "b.mp3");
        // A thumbnail under .thumbs lets the test check that hidden thumbnails are not carried out
        // of the vault.
        new File(songs, ".thumbs").mkdirs();
        Files.write(new File(songs, ".thumbs/a.mp3").toPath(), new byte[]{1});
        GenericFolderActivity screen = albums(3);
        // Option 1 is unhide; the second OK confirms it.
        albumOption(screen, 0, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // The target folder has the album's name at the root of external storage.
        File target = new File(Environment.getExternalStorageDirectory(), "Songs");
        waitFor(() -> new File(target, "a.mp3").exists() && new File(target, "b.mp3").exists());
        // Once moved, the album folder leaves the vault.
        waitFor(() -> !new File(prefs.getMyAudio(), "Songs").exists());
        assertFalse(new File(target, ".thumbs").exists());
    }

    @Test
    public void anAlbumListsItsFilesSortsThemAndAddsFromThePhoneOrTheCamera() throws Exception {
        album(2, "Clips", "b.mp4", "a.mp4", "c.mp4");
        final VideoBrowserChild screen = files(albums(2), 0);
        // Three files give three rows.
        assertEquals(3, rows(screen, R.id.fileName).size());

        // Menu id 1 reverses the order, so c.mp4 comes first.
        shadowOf(screen).clickMenuItem(1);
        waitFor(() -> rows(screen, R.id.fileName).get(0).startsWith("c"));

        // Adding from the gallery opens the internal hider with type 2, the video type.
        shadowOf(screen).clickMenuItem(R.id.from_gallery);
        Intent hide = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.ixravel.internalhide.InternalHiderNew", hide.getComponent().getClassName());
        assertEquals(2, hide.getIntExtra("type", 0));
        shadowOf(screen).clickMenuItem(R.id.from_camera);
        assertEquals("com.ixravel.camera.CameraKitActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoPlaysInThePlayerPickedAndAlwaysThereOnceRemembered() throws Exception {
        album(2, "Clips", "a.mp4", "b.mp4");
        VideoBrowserChild screen = files(albums(2), 0);
        // With no default player saved, the first tap shows a chooser whose row 0 is this app's
        // own player.
        tapFile(screen, 0);
        ListView players = dialog().findViewById(R.id.listView1);
        assertEquals(app.getString(R.string.app_name), ((TextView) players.getAdapter().getView(0, null, players)
                .findViewById(R.id.textView1)).getText().toString());
        ((CheckBox) dialog().findViewById(R.id.checkbox1)).setChecked(true);
        // With remember ticked, picking the app's player opens VideoPlayer and saves it as the
        // default.
        players.performItemClick(null, 0, 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        assertNotNull(player.findViewById(R.id.VideoView01));

        // Forgets earlier dialogs, so the null check below sees only new ones.
        ShadowDialog.reset();
        tapFile(screen, 1);
        // With a saved default the tap goes straight to VideoPlayer and shows no chooser.
        assertEquals(VideoPlayer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        // Clearing the default brings the chooser back.
        prefs.clearDefaultPlayer();
        tapFile(screen, 1);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void audioPlaysInTheAppAndItsNotificationStepsOnWrappingAround() throws Exception {
        File songs = album(3, "Songs", "a.mp3", "b.mp3");
        // ShadowMediaPlayer needs info for each data source before it can prepare it: 60 s long,
        // with no preparation delay.
        for (String name : new String[]{"a.mp3", "b.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(songs, name).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(60_000, 0));
        VideoBrowserChild screen = files(albums(3), 0);
        tapFile(screen, 0);
        // Playing in the app shows the player card.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardView).getVisibility());
        AudioPlayerService service = screen.audioPlayerService;
        assertFalse(service.isPaused());
        TextView title = screen.findViewById(R.id.titleTextView);
        // From a, two steps pass b and wrap to the first file, so the title starts with a again.
        service.nextFile();
        service.nextFile();
        idle();
        assertTrue(title.getText().toString().startsWith("a"));

        service.showNotification();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(110);
        assertEquals(3, shown.actions.length);
        // The third action carries the next-file intent. It is fed to onStartCommand as the system
        // would deliver it, moving from a to b.
        Intent next = shadowOf(shown.actions[2].actionIntent).getSavedIntent();
        service.onStartCommand(next, 0, 2);
        idle();
        assertTrue(title.getText().toString().startsWith("b"));
    }

    @Test
    public void aMarkedFileIsRenamedAndTheMarkedFilesUnhidden() throws Exception {
        File clips = album(2, "Clips", "a.mp4", "b.mp4");
        new File(clips, ".thumbs").mkdirs();
        // A thumbnail at the path VideoFile computes lets the test check that it follows the
        // rename.
        Files.write(new File(VideoFile.getThumbnailPath(new File(clips, "a.mp4"))).toPath(), new byte[]{1});
        final VideoBrowserChild screen = files(albums(2), 0);
        ListView list = screen.findViewById(R.id.list);
        // Long-pressing row 0 marks a and starts the action mode whose menu holds rename.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        screen.actionMode.getMenu().performIdentifierAction(R.id.menu_rename, 0);
        idle();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("party");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(screen, R.id.fileName).contains("party"));
        assertTrue(new File(clips, "party.mp4").exists());
        @SuppressWarnings("unchecked")
        VideoFile renamed = ((ArrayList<VideoFile>) screen.onRetainCustomNonConfigurationInstance()).get(0);
        assertTrue("the row keeps its picture", new File(renamed.thumbnailPath).exists());

        // While marking, a click on row 1 marks b as well, so both are unhidden.
        list.performItemClick(null, 1, 1);
        // button1 unhides the marked files once the dialog is confirmed.
        screen.findViewById(R.id.button1).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        File target = new File(Environment.getExternalStorageDirectory(), "Clips");
        // target.list() is null until the folder exists, and both files must arrive.
        waitFor(() -> target.list() != null && target.list().length == 2);
        waitFor(() -> app.getString(R.string.success_unhide_files).equals(snackbarText(screen)));
    }

    @Test
    public void anOggSongPlaysAsAudio() throws Exception {
        // An .ogg file counts as audio, so it plays in the in-app player card.
        File songs = album(3, "Songs", "a.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(songs, "a.ogg").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        VideoBrowserChild screen = files(albums(3), 0);
        tapFile(screen, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardView).getVisibility());
    }

    @Test
    public void markedAudioIsDeletedFromTheVaultAndItsRowsAsAudio() throws Exception {
        album(3, "Songs", "a.mp3", "b.mp3");
        ArrayList<MediaItem> rows = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            MediaItem item = new MediaItem();
            item.filename = name;
            // Type 3 marks these as audio rows, matching the getMediaItems filter at the end.
            item.type = 3;
            rows.add(item);
        }
        // Database rows under album Songs let the test check that deleting a file also removes its
        // row.
        MediaDatabase.getDatabase(app).addItems("Songs", rows);
        final VideoBrowserChild screen = files(albums(3), 0);
        ListView list = screen.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        // button3 deletes the marked files once the dialog is confirmed.
        screen.findViewById(R.id.button3).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !new File(prefs.getMyAudio(), "Songs/a.mp3").exists());
        // Only a's row goes; b's audio row stays.
        waitFor(() -> MediaDatabase.getDatabase(app).getMediaItems("Songs", 3).size() == 1);
    }
}
