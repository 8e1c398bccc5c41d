package com.ixravel.util;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Robolectric keeps static fields from one test to the next while each test gets a new application:
 * the app's singletons are cleared so that each test opens its own preferences and databases.
 */
public class Singletons {
    public static void reset() throws Exception {
        // Lets the native runtime look up its NIO classes on the test thread: done first on one of
        // the app's background threads, the lookup can fail and abort the JVM
        // ("Class not found: java/nio/...").
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        clear(PrefManager.class, "prefManager");
        clear(com.ixravel.lockhelper.utils.PrefManager.class, "prefManager");
        clear(com.ixravel.notes.NotesDb.class, "db");
        MediaDatabase.closeDatabase();
        clear(com.ixravel.utils.loader.MediaStoreLoader.class, "loader");
        clear(com.ixravel.utils.loader.ThumbnailCreatorAndLoader.class, "loader");
        clear(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
        // The storage provider keeps each authority's root folder, and each test has its own.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        screens.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { screens.put(a, "created"); }
            public void onActivityStarted(Activity a) { screens.put(a, "started"); }
            public void onActivityResumed(Activity a) { screens.put(a, "resumed"); }
            public void onActivityPaused(Activity a) { screens.put(a, "paused"); }
            public void onActivityStopped(Activity a) { screens.put(a, "stopped"); }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { screens.remove(a); }
        });
    }

    /** The screens that the running test opened and has not destroyed, with their last lifecycle step. */
    private static final LinkedHashMap<Activity, String> screens = new LinkedHashMap<>();

    /**
     * Leaves every screen the test left open, newest first, through pause, stop and destroy as the
     * system does. Their ad and progress timers stop then: left running, they post to the main
     * thread while the next test's application is being made, and fail it.
     */
    public static void closeScreens() {
        ArrayList<Activity> open = new ArrayList<>(screens.keySet());
        Collections.reverse(open);
        for (Activity a : open) {
            String step = screens.get(a);
            Instrumentation system = ShadowInstrumentation.getInstrumentation();
            if (step.equals("resumed")) system.callActivityOnPause(a);
            if (!step.equals("created") && !step.equals("stopped")) system.callActivityOnStop(a);
            system.callActivityOnDestroy(a);
        }
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
