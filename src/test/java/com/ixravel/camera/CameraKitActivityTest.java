/*
 * Robolectric tests with native graphics open CameraKitActivity on a "New Album" folder under the
 * pictures directory and check what its controls do. Each test grants or withholds the four
 * permissions and then presses views through click, which idles the main looper after every press.
 * It then checks the files in the album folder and the icons shown. Photo names are decoded
 * through HIPEncoder before they are matched, while video names are matched as stored.
 */
package com.ixravel.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixravel.R;
import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.util.PrefManager;
import com.ixravel.util.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraKitActivityTest {
    /**
     * The order matters: the permission test compares this array with what the screen requested.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private File album;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        album = new File(PrefManager.getInstance(app).getMyPictures(), "New Album");
        // Created before any screen opens, since listFiles on a missing folder returns null and
        // the assertions read its length.
        album.mkdirs();
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
    }

    /** The camera as ThumbView (photos) and VideoBrowserChild (videos) open it. */
    private CameraKitActivity open(boolean startWithVideo) {
        // The launch intent carries the album path and whether the camera starts in video mode.
        return Robolectric.buildActivity(CameraKitActivity.class,
                CameraKitActivity.getLaunchIntent(app, album.getPath(), startWithVideo)).setup().get();
    }

    private static void click(CameraKitActivity camera, int id) {
        camera.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(CameraKitActivity camera, int viewId, int drawableId) {
        Drawable shown = ((ImageView) camera.findViewById(viewId)).getDrawable();
        // Two drawables loaded from one resource share a constant state, so comparing constant
        // states shows which icon is being displayed.
        return shown.getConstantState().equals(ContextCompat.getDrawable(camera, drawableId).getConstantState());
    }

    private File[] waitForFiles(int count) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart, for about two seconds, because the photo appears
        // after the click returns; it returns whatever is there, so callers still check the count.
        for (int i = 0; i < 100 && album.listFiles().length < count; i++) Thread.sleep(20);
        return album.listFiles();
    }

    @Test
    public void takesAPhotoIntoTheAlbum() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        CameraKitActivity camera = open(false);

        click(camera, R.id.record_button);

        File[] files = waitForFiles(1);
        assertEquals(1, files.length);
        // Once decoded, the name is JPEG_, eight digits, an underscore, six digits, and then
        // "_.jpg".
        assertTrue(HIPEncoder.decodeName(files[0].getName()).matches("JPEG_\\d{8}_\\d{6}_\\.jpg"));
        // Waits a further 100 ms before reading the bytes, so that the complete file decodes as a
        // bitmap.
        Thread.sleep(100);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }

    @Test
    public void recordsAVideoWithItsDurationShowing() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        CameraKitActivity camera = open(true);
        TextView duration = camera.findViewById(R.id.record_duration_text);

        click(camera, R.id.record_button);
        // Recording for 600 ms and then idling lets the timer update; the pattern accepts 0:00 to
        // 0:09.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, duration.getVisibility());
        assertTrue(duration.getText().toString().matches("0:0[0-9]"));
        // Flash is hidden while recording and should show again once the recording stops.
        assertEquals(View.GONE, camera.findViewById(R.id.flash_switch_view).getVisibility());

        click(camera, R.id.record_button);
        // No polling here: the video file should exist, with content, right after the second
        // press.
        File[] files = album.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("VID_\\d{8}_\\d{6}_\\.mp4"));
        assertTrue(files[0].length() > 0);
        assertEquals(View.GONE, duration.getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.flash_switch_view).getVisibility());
    }

    @Test
    public void eachSwitchShowsItsNewState() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        CameraKitActivity camera = open(false);
        // In photo mode the switcher shows the video icon, the mode it would switch to.
        assertTrue(shows(camera, R.id.photo_video_camera_switcher, R.drawable.ic_videocam));

        // Starting from off, each press moves flash to on, then auto, then back to off.
        click(camera, R.id.flash_switch_view);
        assertTrue(shows(camera, R.id.flash_switch_view, R.drawable.ic_flash_on));
        click(camera, R.id.flash_switch_view);
        assertTrue(shows(camera, R.id.flash_switch_view, R.drawable.ic_flash_auto));
        click(camera, R.id.flash_switch_view);
        assertTrue(shows(camera, R.id.flash_switch_view, R.drawable.ic_flash_off));

        click(camera, R.id.front_back_camera_switcher);
        assertTrue(shows(camera, R.id.front_back_camera_switcher, R.drawable.ic_camera_front));
        click(camera, R.id.front_back_camera_switcher);
        assertTrue(shows(camera, R.id.front_back_camera_switcher, R.drawable.ic_camera_rear));

        // After switching to video mode, two presses start and stop a recording, so the only file
        // is a video.
        click(camera, R.id.photo_video_camera_switcher);
        assertTrue(shows(camera, R.id.photo_video_camera_switcher, R.drawable.ic_photo_camera));
        click(camera, R.id.record_button);
        click(camera, R.id.record_button);
        assertTrue(album.listFiles()[0].getName().startsWith("VID_"));
    }

    @Test
    public void withoutTheCameraPermissionItAsksAndTakesNothing() {
        // No permissions are granted here, so the camera layout stays invisible and all four
        // permissions are requested.
        CameraKitActivity camera = open(false);

        assertEquals(View.INVISIBLE, camera.findViewById(R.id.cameraLayout).getVisibility());
        String[] asked = shadowOf(camera).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(PERMISSIONS, asked);

        // Only the first result, the camera permission, is denied; that alone should finish the
        // screen before anything is saved.
        camera.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0});
        assertTrue(camera.isFinishing());
        assertEquals(0, album.listFiles().length);
    }

    @Test
    public void leavingTheScreenWhileRecordingSavesTheVideoAndStopsItsTimer() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<CameraKitActivity> screen = Robolectric.buildActivity(CameraKitActivity.class,
                CameraKitActivity.getLaunchIntent(app, album.getPath(), true)).setup();
        CameraKitActivity camera = screen.get();
        click(camera, R.id.record_button);
        // Pausing while recording should save the video and hide the timer; after resume, the next
        // press should start a new recording.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, camera.findViewById(R.id.record_duration_text).getVisibility());
        assertEquals(1, album.listFiles().length);
        click(camera, R.id.record_button);
        assertEquals("the next press starts a recording", View.VISIBLE, camera.findViewById(R.id.record_duration_text).getVisibility());
    }
}
