/*
 * Keeps a SQLite index of hidden media, one row per file, found by album, filename and type, and
 * offers inserts, moves, renames, rotations, deletes and lookups on it. A single instance is
 * shared through getDatabase and dropped by closeDatabase, both guarded by the static syncObject;
 * most instance methods lock on it too, but moveItems, removeItems and removeAlbum do not. When
 * the database file is first created, the tables are built and the picture, audio and video
 * folders from PrefManager are scanned, each subfolder becoming an album. addItems stores original
 * folders relative to external storage, and getUnhidePath turns them back into absolute paths.
 */
package com.ixravel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.internalhide.MediaItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The database is opened lazily by SQLiteOpenHelper on the first getWritableDatabase or
 * getReadableDatabase call, so onCreate runs then and not when the helper is constructed.
 */
public class MediaDatabase extends SQLiteOpenHelper {

    /**
     * Column name constants shared by onCreate and every query; since onUpgrade does nothing,
     * changing one affects only databases created afterwards.
     */
    private static final String _table_media = "media";
    private static final String _order = "ord";
    private static final String _title = "title";
    private static final String _filename = "filename";
    private static final String _album = "album";
    private static final String _from = "originalPath";
    private static final String _added = "added";
    private static final String _dateTaken = "dateTaken";
    private static final String _size = "size";
    private static final String _type = "type";
    private static final String _rotation = "rot";
    private static final String _duration = "duration";
    private static final String _latitude = "latitude";
    private static final String _longitude = "longitude";

    /**
     * Process-wide instance, set by getDatabase and cleared by closeDatabase, touched by both only
     * while holding syncObject.
     */
    private static MediaDatabase database;
    private final static Object syncObject = new Object();
    /**
     * Used only during doCreate to find the folders to scan.
     */
    private PrefManager prefs;

    /**
     * Private, so getDatabase is the only way to obtain an instance; the helper opens a database
     * named "sys" at version 1 through a DatabaseContextHoneyComb built from the value of
     * getVaultLoc.
     */
    private MediaDatabase(Context context) {
        super(new DatabaseContextHoneyComb(context, PrefManager.getInstance(context).getVaultLoc()), "sys", null, 1);
        // Assigning prefs after super() works because SQLiteOpenHelper defers onCreate until a
        // database is first opened.
        prefs = PrefManager.getInstance(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String primaryKey = "INTEGER PRIMARY KEY";
        String numeric = "NUMERIC";
        String text = "TEXT";

        db.execSQL("CREATE TABLE IF NOT EXISTS " + _table_media + " (id " + primaryKey + ", " + _album + " " + text + ", " + _title + " " + text + " , " + _filename + " " + text + ", " +
                _from + " " + text + " , " + _added + " " + numeric + "," + _dateTaken + " " + numeric + " , " + _size + " " + numeric + ", " +
                _type + " " + numeric + ", " + _duration + " " + numeric + ", " + _rotation + " " + numeric + ", " + _order + " " + numeric + ", " +
                _latitude + " " + numeric + ", " + _longitude + " " + numeric + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS passkey(id " + primaryKey + ", pass " + text + ", type " + numeric + ")");
        // Filling the table inside creation means a freshly created database picks up files
        // already present in the media folders.
        doCreate(db);
    }

    /**
     * All three folders are indexed in one transaction; any exception skips
     * setTransactionSuccessful, so endTransaction rolls back every insert from every folder,
     * leaving the table empty, and the exception is discarded.
     */
    private void doCreate(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            indexFolder(database, prefs.getMyPictures(), MediaTypes._pictures);
            indexFolder(database, prefs.getMyAudio(), MediaTypes._audio);
            indexFolder(database, prefs.getMyVideos(), MediaTypes._videos);
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Treats each non-hidden child of path as an album and each non-hidden file inside it as an
     * item of the given type. Each row gets the name decoded by HIPEncoder as both filename and
     * title, the file's last-modified time as added, and its length as size; originalPath,
     * dateTaken, duration and coordinates stay null.
     */
    private void indexFolder(SQLiteDatabase db, String path, int type) {
        File f = new File(path);
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Names starting with a dot are skipped at both the album and the file level.
                return !pathname.getName().startsWith(".");
            }
        };
        // A folder that does not exist adds no rows.
        if (f.exists()) {
            File[] folders = f.listFiles(filter);
            for (File folder : folders) {
                String album = folder.getName();
                File[] files = folder.listFiles(filter);
                if (files == null)
                    continue; // a plain file beside the albums
                // The rotation map is keyed by the on-disk name, not the decoded one; a name
                // absent from the map yields null, so the rot column stays null.
                HashMap<String, Integer> rotation = RotationUtils.readRotationFile(folder.getAbsolutePath());
                for (File file : files) {
                    String title = HIPEncoder.decodeName(file.getName());
                    ContentValues values = new ContentValues();
                    values.put(_album, album);
                    values.put(_added, file.lastModified());
                    values.put(_filename, title);
                    values.put(_size, file.length());
                    values.put(_title, title);
                    values.put(_type, type);
                    values.put(_rotation, rotation.get(file.getName()));
                    db.insert(_table_media, null, values);
                }
            }
        }
    }


    /**
     * With the version fixed at 1 this is never invoked; raising the version would leave existing
     * tables and rows untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Lazily creates the single helper; only the context passed on the first call is used, and
     * later calls ignore their argument until closeDatabase clears the instance.
     */
    public static MediaDatabase getDatabase(Context context) {
        synchronized (syncObject) {
            if (database == null)
                database = new MediaDatabase(context);
            return database;
        }
    }

    /**
     * Closes the open connection and clears the instance so the next getDatabase builds a new
     * helper; MyAdApplication calls this when its last counted activity is destroyed.
     */
    public static void closeDatabase() {
        synchronized (syncObject) {
            if (database != null) {
                database.close();
                database = null;
            }
        }
    }

    /**
     * Inserts one row per item into album within one transaction while holding the lock; an
     * exception is printed and rolls back the whole batch. Each non-null item.origPath is
     * rewritten in place to its parent folder minus the storage root, e.g.
     * /storage/emulated/0/DCIM/Camera/a.jpg becomes DCIM/Camera, so callers see the changed value
     * afterwards.
     */
    public void addItems(String album, ArrayList<MediaItem> items) {
        synchronized (syncObject) {
            // The trailing separator is included so the stored relative path has no leading slash.
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath().concat(File.separator);
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                for (MediaItem item : items) {
                    if (item.origPath != null) {
                        File f = new File(item.origPath);
                        item.origPath = f.getParent().replace(sdPath, "");
                    }
                    ContentValues values = new ContentValues();
                    values.put(_album, album);
                    // Here added is the insertion time, whereas indexFolder uses the file's
                    // last-modified time.
                    values.put(_added, System.currentTimeMillis());
                    values.put(_filename, item.filename);
                    values.put(_from, item.origPath);
                    values.put(_size, item.size);
                    values.put(_title, item.title);
                    values.put(_dateTaken, item.dateTaken);
                    values.put(_type, item.type);
                    values.put(_duration, item.duration);
                    values.put(_rotation, item.orientation);
                    values.put(_latitude, item.latitude);
                    values.put(_longitude, item.longitude);
                    database.insert(_table_media, null, values);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Pairs oldFilename[i] with filenames[i] and moves each matching row of the type from oldAlbum
     * to newAlbum under its new name, in one transaction without syncObject. The loop runs over
     * oldFilename's size, so filenames must be at least as long; a shorter list throws, which is
     * caught silently and rolls back every update.
     */
    public void moveItems(String oldAlbum, String newAlbum, ArrayList<String> oldFilename, ArrayList<String> filenames, int type) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (int i = 0, j = oldFilename.size(); i < j; i++) {
                String oldName = oldFilename.get(i);
                String newName = filenames.get(i);
                ContentValues values = new ContentValues();
                values.put(_filename, newName);
                values.put(_album, newAlbum);
                database.update(_table_media, values, _album + "= ? AND " + _filename + " = ? AND " + _type + " = ?", new String[]{oldAlbum, oldName, String.valueOf(type)});
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes each named row of album and type in one transaction while holding the lock; names
     * with no row are ignored, and any exception rolls back all deletes without being reported.
     */
    public void deleteItems(String album, ArrayList<String> filename, int type) {
        synchronized (syncObject) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                for (String name : filename) {
                    database.delete(_table_media, _album + " = ? AND " + _filename + " = ? AND " + _type + " = ?", new String[]{album, name, String.valueOf(type)});
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Album and filename come from the file's parent folder name and its own name, so the file
     * must sit directly in an album folder; e.g. <root>/Trip/x.jpg deletes album "Trip", filename
     * "x.jpg".
     */
    public void deleteItems(File file, int type) {
        synchronized (syncObject) {
            SQLiteDatabase database = getWritableDatabase();
            database.delete(_table_media, _album + " = ? AND " + _filename + " = ? AND " + _type + " = ?", new String[]{file.getParentFile().getName(), file.getName(), String.valueOf(type)});
        }
    }

    /**
     * A single delete with no explicit transaction; nothing happens when no row matches.
     */
    public void deleteItems(String album, String filename, int type) {
        synchronized (syncObject) {
            SQLiteDatabase database = getWritableDatabase();
            database.delete(_table_media, _album + " = ? AND " + _filename + " = ? AND " + _type + " = ?", new String[]{album, filename, String.valueOf(type)});
        }
    }

    /**
     * Overwrites rot on every row matching album, filename and type; no match means no change.
     */
    public void rotateItem(String album, String filename, int orientation, int type) {
        synchronized (syncObject) {
            ContentValues values = new ContentValues();
            values.put(_rotation, orientation);
            SQLiteDatabase database = getWritableDatabase();
            database.update(_table_media, values, _album + " = ? AND " + _filename + " = ? AND " + _type + " = ?", new String[]{album, filename, String.valueOf(type)});
        }
    }

    /**
     * Updates filename and title together, finding the row by its old filename.
     */
    public void renameItem(String album, String oldName, String title, String newName, int type) {
        synchronized (syncObject) {
            ContentValues values = new ContentValues();
            values.put(_filename, newName);
            values.put(_title, title);
            SQLiteDatabase database = getWritableDatabase();
            database.update(_table_media, values, _album + " = ? AND " + _filename + " = ? AND " + _type + " = ?", new String[]{album, oldName, String.valueOf(type)});
        }
    }

    /**
     * Renames the album only for rows of the given type, so other types that share the album name
     * keep the old name.
     */
    public void renameAlbum(String oldTitle, String title, int type) {
        synchronized (syncObject) {
            ContentValues values = new ContentValues();
            values.put(_album, title);
            SQLiteDatabase database = getWritableDatabase();
            database.update(_table_media, values, _album + " = ? AND " + _type + " = ?", new String[]{oldTitle, String.valueOf(type)});
        }
    }

    /**
     * Removes every row of the album for one type while holding the lock, printing rather than
     * throwing on failure.
     */
    public void deleteAlbum(String albumName, int type) {
        synchronized (syncObject) {
            try {
                SQLiteDatabase database = getWritableDatabase();
                database.delete(_table_media, _album + " = ? AND " + _type + " = ?", new String[]{albumName, String.valueOf(type)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same deletes as the list form of deleteItems, with type first and without syncObject.
     */
    public void removeItems(int type, String album, ArrayList<String> filenames) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (String name : filenames) {
                database.delete(_table_media, _album + " = ? AND " + _filename + " = ? AND " + _type + " = ?", new String[]{album, name, String.valueOf(type)});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Counterpart of deleteAlbum that takes no lock and lets exceptions reach the caller.
     */
    public void removeAlbum(int type, String album) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete(_table_media, _album + " = ? AND " + _type + " = ?", new String[]{album, String.valueOf(type)});
    }

    /**
     * Reads originalPath from at most one matching row (limit "0,1"); the result is null when no
     * row matches, the column is null, or the query throws.
     */
    public String getUnhidePath(String album, String filename, int type) {
        synchronized (syncObject) {
            String path = null;
            try {
                SQLiteDatabase database = getReadableDatabase();
                Cursor cursor = database.query(_table_media, new String[]{_from}, _album + " = ? AND " + _filename + " = ? AND " + _type + " = ?", new String[]{album, filename, String.valueOf(type)}, null, null, null, "0,1");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(cursor.getColumnIndex(_from));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }

            // stored paths are relative to external storage
            if (path != null && !new File(path).exists()) {
                // A path that exists as given is returned unchanged; otherwise it is resolved
                // under external storage, e.g. DCIM/Camera becomes <storage root>/DCIM/Camera,
                // whether or not that exists.
                path = new File(Environment.getExternalStorageDirectory(), path).getAbsolutePath();
            }
            return path;
        }
    }

    /**
     * Builds items with only filename, albumName and origPath set, in cursor order; returns null
     * rather than an empty list when the album has no rows of the type.
     */
    public ArrayList<MediaItem> getMediaItems(String album, int type) {
        synchronized (syncObject) {
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor = database.query(_table_media, new String[]{_filename, _from}, _album + " = ? AND " + _type + " = ?", new String[]{album, String.valueOf(type)}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Sized to the cursor's row count to avoid regrowing the list.
                    ArrayList<MediaItem> items = new ArrayList<MediaItem>(cursor.getCount());
                    int filenameIndex = cursor.getColumnIndex(_filename);
                    int fromIndex = cursor.getColumnIndex(_from);
                    do {
                        MediaItem item = new MediaItem();
                        item.filename = cursor.getString(filenameIndex);
                        item.albumName = album;
                        item.origPath = cursor.getString(fromIndex);
                        items.add(item);
                    }
                    while (cursor.moveToNext());
                    cursor.close();
                    return items;
                }
                cursor.close();
            }
            return null;
        }
    }

    /** The albums that have rows of the type. */
    public ArrayList<String> getAlbums(int type) {
        // The first argument true makes this SELECT DISTINCT, so each album appears once however
        // many rows it has; unlike getMediaItems, no match gives an empty list.
        synchronized (syncObject) {
            ArrayList<String> albums = new ArrayList<>();
            Cursor cursor = getReadableDatabase().query(true, _table_media, new String[]{_album}, _type + " = ?",
                    new String[]{String.valueOf(type)}, null, null, null, null);
            while (cursor.moveToNext())
                albums.add(cursor.getString(0));
            cursor.close();
            return albums;
        }
    }

    /**
     * Values stored in the type column and used in every filter; doCreate tags the folders from
     * getMyPictures, getMyVideos and getMyAudio with 1, 2 and 3.
     */
    public static class MediaTypes {
        public static final int _pictures = 1;
        public static final int _videos = 2;
        public static final int _audio = 3;
    }
}
