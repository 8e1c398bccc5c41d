package com.ixravel.util;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;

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
    }

    /**
     * Leaves every screen the test left open through pause, stop and destroy, as the system does.
     * Their ad and progress timers stop then: left running, they post to the main thread while the
     * next test's application is being made, and fail it.
     */
    public static void closeScreens() {
        ActivityLifecycleMonitor screens = ActivityLifecycleMonitorRegistry.getInstance();
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        for (Activity a : screens.getActivitiesInStage(Stage.RESUMED))
            system.callActivityOnPause(a);
        for (Stage stage : new Stage[]{Stage.STARTED, Stage.RESTARTED, Stage.PAUSED})
            for (Activity a : screens.getActivitiesInStage(stage))
                system.callActivityOnStop(a);
        for (Stage stage : new Stage[]{Stage.CREATED, Stage.STOPPED})
            for (Activity a : screens.getActivitiesInStage(stage))
                system.callActivityOnDestroy(a);
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
