/*
 * Keeps its result in data. onStartLoading delivers data when it is present and otherwise forces
 * loadInBackground, which fills it. A missing root folder is created rather than reported as an
 * error.
 */
package com.ixravel.audio.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.ixravel.objects.Folder;
import com.ixravel.objects.FolderSort;
import com.ixravel.util.PrefManager;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the non-hidden subfolders of folderPath, each with a count of its non-hidden entries,
 * sorted by the saved folder sort order.
 */
public class FoldersLoader extends AsyncTaskLoader<ArrayList<Folder>> {

    ArrayList<Folder> data;
    private String folderPath;

    public FoldersLoader(Context context, String folderPath) {
        super(context);

        this.folderPath = folderPath;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (data != null) {
            deliverResult(data);
        } else {
            forceLoad();
        }
    }


    @Override
    public ArrayList<Folder> loadInBackground() {
        try {
            File root = new File(folderPath);
            // mkdirs also creates any missing parents, so the first load of a new path returns
            // null instead of failing.
            if (root.isDirectory() || root.mkdirs()) {
                File[] folderList = root
                        .listFiles(FileUtils.Filters.nonHiddenFoldersFilter());
                if (folderList != null && folderList.length > 0) {
                    ArrayList<Folder> folders = new ArrayList<Folder>(folderList.length);
                    for (File file : folderList) {
                        Folder f = new Folder(file);
                        String[] list = file
                                .list(FileUtils.Filters.nonHiddenFileNameFilter());
                        f.count = list != null ? list.length : 0;
                        folders.add(f);
                    }
                    // The sort order is read on each load, whereas FilesLoader reads its order
                    // once in its constructor.
                    data = FolderSort.sort(folders, PrefManager.getInstance(getContext()).getFolderSortOrder());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null when the root has no non-hidden subfolders or when anything above throws.
        return data;
    }
}
