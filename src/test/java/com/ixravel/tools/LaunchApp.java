/*
 * Runs the app under Robolectric and prints its screens as text, driven by system properties.
 * launch() picks the start activity, builds it to the visible state, lets it settle and prints its
 * view tree. It then applies each step of launch.steps in order, switches to any activity a step
 * starts, and prints the screen and any showing dialog after each step. Finally, when launch.png
 * is set, it draws the last current activity's decor view into a PNG. settle() and print() serve
 * all three phases.
 */
package com.ixravel.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as a person would: the manifest's launcher, or the activity named by
 * -Dlaunch.activity, then prints the visible views and, with -Dlaunch.png=FILE, writes a screenshot.
 * Not a test (its name keeps it out of surefire): RunApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    /**
     * Runs as a JUnit test so that the Robolectric runner first builds the application, its
     * manifest and the 360x640 dp xhdpi screen, which is 720x1280 pixels at 2 pixels per dp.
     */
    @Test
    public void launch() throws Exception {
        // An empty value means the manifest's launcher entry is used instead.
        String name = System.getProperty("launch.activity", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The first launcher match is taken; an app with no launcher entry makes get(0) throw.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            ActivityInfo a = info.activityInfo;
            // For an activity-alias entry, the class to build is its targetActivity, not the alias
            // name.
            name = a.targetActivity != null ? a.targetActivity : a.name;
        }
        // The named class must be on the test classpath and extend Activity, or forName or
        // asSubclass throws.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().visible().get();
        settle();
        System.out.println("Activity " + name + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        // -Dlaunch.steps=longpress:ID,click:ID,type:TEXT,ok,allow acts on the screen as a person would,
        // and follows each screen that a step opens
        for (String step : System.getProperty("launch.steps", "").split(",")) {
            // An unset property splits into one empty string, which is skipped here, as is an
            // empty step between two commas.
            if (step.isEmpty()) continue;
            // Takes everything after the first colon, so "click:save" gives "save"; a step with no
            // colon, such as "ok", gets -1 from indexOf and so keeps the whole step.
            String arg = step.substring(step.indexOf(':') + 1);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Steps act on the showing dialog when there is one, otherwise on the activity's
            // window.
            View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            if (step.startsWith("click:") || step.startsWith("longpress:")) {
                // The id is looked up by its resource name in the app's package, so click:save
                // finds the view with id save.
                View view = screen.findViewById(activity.getResources().getIdentifier(arg, "id", activity.getPackageName()));
                if (step.startsWith("click:")) view.performClick();
                else {
                    long now = android.os.SystemClock.uptimeMillis();
                    // Down and up go to the view at (1,1) with three seconds of main-looper time
                    // between them, longer than the platform's default long-press timeout, so the
                    // view's long-press handling runs before the finger lifts.
                    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
                    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
                }
            } else if (step.startsWith("type:")) {
                // Fills the first EditText found depth first; on a screen without one, each
                // character is tapped on the Button whose text is that character.
                android.widget.EditText edit = Ui.find(screen, android.widget.EditText.class);
                if (edit != null) edit.setText(arg);
                else for (char key : arg.toCharArray()) Ui.key(screen, String.valueOf(key)).performClick();
            } else if (step.equals("ok")) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (step.equals("allow")) {
                // the system's permission prompt, answered as a user tapping Allow
                org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                // Grants exactly the permissions that the last request asked for, before the
                // activity hears the answer.
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                // A new int array holds only zeros, and zero is PERMISSION_GRANTED, so every
                // requested permission is reported as granted.
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            }
            // Settles before looking for a started activity, so the work that the step posted has
            // run.
            settle();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each start is
            // followed only once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                // Built with the started intent so that it sees its extras; later steps and the
                // screenshot use this activity, and the previous one is left as it was.
                activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                        .setup().visible().get();
                settle();
            }
            System.out.println("After " + step + ": " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            print(activity.getWindow().getDecorView(), "  ");
            // Read again, because the step may have opened or closed a dialog.
            dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
        View root = activity.getWindow().getDecorView();
        String png = System.getProperty("launch.png", "");
        if (!png.isEmpty()) {
            // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and
            // alpha for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot " + png + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    /** Lets the screen settle: a second of the app's time, while its background work goes on. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of 20 ms of looper time plus 20 ms of real sleep add up to one second of
        // app time and about one second of wall time, so results that background threads post are
        // run in a later round.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void print(View v, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only positive ids are named; a view without an id has NO_ID, which is -1.
        String id = v.getId() > 0 ? " #" + resourceName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Each line reads as the class, #id, "text" and then [x,y widthxheight], with x and y
        // taken from the window's origin.
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    /**
     * Falls back to the number when the resources have no entry name for the id, such as an id
     * made at run time.
     */
    private static String resourceName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }
}
