/*
 * Shows one folder at a time and lets the user move up or down the tree until the button hands
 * back the folder on screen. The current folder and two row lists are rebuilt together by show,
 * which onCreate calls last and each row tap calls again. The two lists are the File objects in
 * folders and the labels in the adapter. Both are filled in the same order, so a tapped row's
 * position picks the matching File.
 */
package com.dalsanex.folder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalsanex.fileutils.FileUtils;
import com.ixravel.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A folder picker. It opens at the given folder (or its nearest existing parent, else the storage
 * root) and lists its subfolders, with ".." to go up; the button returns the folder shown. The
 * chosen absolute path comes back as the result Intent's action. Extras: "btnTitle" labels the
 * button, "showHidden" lists hidden folders too.
 */
public class FolderSelector extends AppCompatActivity {
    /**
     * The folder on screen, set by each show call. The button returns it, which is why onCreate
     * ends by calling show before any tap can arrive.
     */
    private File current;
    /**
     * Runs parallel to the adapter's rows: entry i is the folder for row i. When there is a
     * parent, entry 0 is the parent, behind the ".." row.
     */
    private final ArrayList<File> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * Sets no "btnTitle" extra, so the button keeps the layout's label unless the caller adds one.
     */
    public static Intent getLaunchIntent(Context context, boolean showHidden, String startPath) {
        return new Intent(context, FolderSelector.class).putExtra("showHidden", showHidden).putExtra("startPath", startPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_selector);
        Button select = findViewById(R.id.button1);
        if (getIntent().getStringExtra("btnTitle") != null)
            select.setText(getIntent().getStringExtra("btnTitle"));
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path travels as the result Intent's action string, not as an extra, so the
                // caller reads it with getAction.
                setResult(RESULT_OK, new Intent(current.getAbsolutePath()));
                finish();
            }
        });
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.listView1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes folders directly. That holds only because show adds to
                // folders and the adapter in step.
                show(folders.get(position));
            }
        });
        String start = getIntent().getStringExtra("startPath");
        // Without a startPath, the walk starts from the external storage root.
        File folder = start != null ? new File(start) : Environment.getExternalStorageDirectory();
        while (folder != null && !folder.isDirectory()) folder = folder.getParentFile();
        show(folder != null ? folder : Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        current = folder;
        setTitle(folder.getAbsolutePath());
        // listFiles returns null when the folder can't be read. The extra only picks the filter,
        // hidden folders included or not.
        File[] children = folder.listFiles(getIntent().getBooleanExtra("showHidden", false)
                ? FileUtils.Filters.onlyFolders() : FileUtils.Filters.nonHiddenFoldersFilter());
        // Both lists are cleared together so their positions stay aligned.
        folders.clear();
        adapter.clear();
        // The filesystem root has no parent, so it gets no ".." row.
        if (folder.getParentFile() != null) {
            folders.add(folder.getParentFile());
            adapter.add("..");
        }
        if (children != null) {
            // Files compare by path, and every child shares this parent, so the rows come out in
            // name order.
            Arrays.sort(children);
            for (File child : children) {
                folders.add(child);
                adapter.add(child.getName());
            }
        }
    }
}
