/*
 * Lists mismatches between the media database and the files in the vault's picture, video and
 * audio folders: database rows whose file is gone, and files that have no row. work runs the scan
 * on a background thread, and show puts the result into the list on the main thread. The button
 * first runs putRight on the findings last shown and then scans again. The findings list is the
 * shared state, and it is changed only in show, on the main thread.
 */
package com.ixravel.misc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravel.R;
import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.internalhide.MediaItem;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.MediaDatabase;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Compares the media database with the vault's albums: rows whose file is no longer in the vault,
 * and vault files that have no row. Putting it right drops the first and adds the second.
 */
public class FindMissingFiles extends ActivityLogout {
    /**
     * One mismatch. file is null for a database row without a file, and set for a file that has no
     * row.
     */
    static class Finding {
        int type;
        String album;
        String filename;
        File file;

        boolean isMissing() {
            return file == null;
        }
    }

    private final ArrayList<Finding> findings = new ArrayList<>();
    private TextView status;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_missing_files);
        setTitle(R.string.find_missing_files);
        status = findViewById(R.id.textView1);
        list = findViewById(R.id.listView1);
        // The button fixes the findings currently shown and then rescans, while opening the screen
        // only scans.
        findViewById(R.id.button1).setOnClickListener(v -> work(true));
        work(false);
    }

    /** Scans, after putting the database right if asked, off the main thread. */
    private void work(final boolean fix) {
        status.setText(R.string.please_wait);
        findViewById(R.id.button1).setEnabled(false);
        // A copy is taken so the background thread works on a fixed snapshot while show may
        // replace findings on the main thread.
        final ArrayList<Finding> before = new ArrayList<>(findings);
        final MediaDatabase db = MediaDatabase.getDatabase(this);
        new Thread(() -> {
            if (fix)
                putRight(db, before);
            final ArrayList<Finding> found = scan(db);
            // Results are posted back to the main thread because show touches views.
            new Handler(Looper.getMainLooper()).post(() -> show(found));
        }).start();
    }

    private void show(ArrayList<Finding> found) {
        findings.clear();
        findings.addAll(found);
        ArrayList<String> rows = new ArrayList<>();
        for (Finding f : findings) {
            String name = HIPEncoder.decodeName(f.filename);
            rows.add(getString(f.isMissing() ? R.string.missing_file : R.string.unlisted_file, f.album + "/" + name));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        status.setText(findings.isEmpty() ? getString(R.string.no_missing_files) : getString(R.string.missing_files_found, findings.size()));
        // The fix button is enabled only when something was found.
        findViewById(R.id.button1).setEnabled(!findings.isEmpty());
    }

    private ArrayList<Finding> scan(MediaDatabase db) {
        ArrayList<Finding> found = new ArrayList<>();
        // Roots and types line up by index: pictures, videos, then audio.
        String[] roots = {prefs.getMyPictures(), prefs.getMyVideos(), prefs.getMyAudio()};
        int[] types = {MediaDatabase.MediaTypes._pictures, MediaDatabase.MediaTypes._videos, MediaDatabase.MediaTypes._audio};
        for (int t = 0; t < types.length; t++) {
            // Albums are gathered from both the database and the folder names, each once and in
            // first-seen order, so an album present in only one of them is still compared.
            LinkedHashSet<String> albums = new LinkedHashSet<>(db.getAlbums(types[t]));
            File[] folders = new File(roots[t]).listFiles(FileUtils.Filters.nonHiddenFoldersFilter());
            if (folders != null)
                for (File folder : folders)
                    albums.add(folder.getName());
            for (String album : albums)
                compare(db, types[t], album, new File(roots[t], album), found);
        }
        return found;
    }

    /** A row names a file by its name in the vault or, for rows of a scan, by its real name. */
    private static void compare(MediaDatabase db, int type, String album, File folder, ArrayList<Finding> found) {
        // Each row consumes at most one matching file, and whatever is left in unlisted afterwards
        // has no row. For example, rows a and b with files a and c give b as missing and c as
        // unlisted.
        ArrayList<MediaItem> rows = db.getMediaItems(album, type);
        File[] files = folder.listFiles(FileUtils.Filters.nonHiddenFileFilter());
        ArrayList<File> unlisted = new ArrayList<>();
        if (files != null)
            for (File file : files)
                unlisted.add(file);
        if (rows != null)
            for (MediaItem row : rows) {
                File match = null;
                // When several files match one row, the last match wins, and only that file is
                // taken off the list.
                for (File file : unlisted)
                    if (file.getName().equals(row.filename) || HIPEncoder.decodeName(file.getName()).equals(row.filename))
                        match = file;
                if (match != null)
                    unlisted.remove(match);
                else
                    found.add(finding(type, album, row.filename, null));
            }
        for (File file : unlisted)
            found.add(finding(type, album, file.getName(), file));
    }

    private static Finding finding(int type, String album, String filename, File file) {
        Finding f = new Finding();
        f.type = type;
        f.album = album;
        f.filename = filename;
        f.file = file;
        return f;
    }

    private static void putRight(MediaDatabase db, ArrayList<Finding> findings) {
        for (Finding f : findings) {
            if (f.isMissing()) {
                db.deleteItems(f.album, f.filename, f.type);
            } else {
                // The new row stores the file's name as found in the vault, and as its title that
                // same name passed through HIPEncoder.decodeName.
                MediaItem item = new MediaItem();
                item.filename = f.filename;
                item.title = HIPEncoder.decodeName(f.filename);
                item.size = f.file.length();
                item.type = f.type;
                ArrayList<MediaItem> items = new ArrayList<>();
                items.add(item);
                db.addItems(f.album, items);
            }
        }
    }
}
