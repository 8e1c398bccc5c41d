/*
 * Builds the album list on a background thread and caches it in the folders field, so
 * onStartLoading delivers the cached list instead of loading again. When the root is not a
 * directory, it is created before listing. A null listing or an exception returns an empty list
 * and caches nothing, so the next start loads again.
 */
package com.ixravel.picture.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.ixravel.objects.Folder;
import com.ixravel.objects.FolderSort;
import com.ixravel.util.PrefManager;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads the subfolders of the pictures root, each with the count of its files, sorted by the
 * album sort order from preferences.
 */
public class PicsFoldersLoader extends AsyncTaskLoader<ArrayList<Folder>> {
    String myPictures;
    ArrayList<Folder> folders;
    int sortOrder;

    public PicsFoldersLoader(Context context, String myPictures) {
        super(context);
        this.myPictures = myPictures;
        sortOrder = PrefManager.getInstance(context).getPicturesAlbumSortOrder();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (folders != null) {
            deliverResult(folders);
        } else {
            forceLoad();
        }
    }

    @Override
    public ArrayList<Folder> loadInBackground() {
        try {
            File dir = new File(myPictures);
            if (!dir.isDirectory())
                dir.mkdirs();
            File[] list = dir.listFiles(FileUtils.Filters.onlyFolders());
            if (list != null) {
                // This local list shadows the field; the field is set only at the end, to the
                // sorted result.
                ArrayList<Folder> folders = new ArrayList<>(list.length);
                for (File f : list) {
                    Folder folder = new Folder(f);
                    String[] files = f.list(FileUtils.Filters.nonHiddenFileNameFilter());
                    // A subfolder whose listing fails shows a count of zero instead of failing the
                    // whole load.
                    folder.count = files != null ? files.length : 0;
                    folders.add(folder);
                }
                this.folders = FolderSort.sort(folders, sortOrder);
                return this.folders;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty list, rather than null, lets callers iterate without a null check.
        return new ArrayList<>(0);
    }
}
