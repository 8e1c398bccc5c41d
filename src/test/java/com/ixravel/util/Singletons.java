package com.ixravel.util;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next while each test gets a new application:
 * the app's singletons are cleared so that each test opens its own preferences and databases.
 */
public class Singletons {
    public static void reset() throws Exception {
        clear(PrefManager.class, "prefManager");
        clear(com.ixravel.lockhelper.utils.PrefManager.class, "prefManager");
        clear(com.ixravel.notes.NotesDb.class, "db");
        clear(MediaDatabase.class, "database");
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
