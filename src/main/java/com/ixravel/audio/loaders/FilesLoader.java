/*
 * Loads every non-hidden entry of parent/folder as a VideoFile, without filtering by type, and
 * sorts them by the video sort order read in the constructor. onStartLoading hands back the cached
 * list when there is one and otherwise starts loadInBackground, which keeps its result in
 * videoFiles for later starts.
 */
package com.ixravel.audio.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.ixravel.audio.VideoFile;
import com.ixravel.audio.VideoFileSort;
import com.ixravel.util.PrefManager;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class FilesLoader extends AsyncTaskLoader<ArrayList<VideoFile>> {

    private ArrayList<VideoFile> videoFiles;
    private String parent;
    private String currentFolder;
    private int sortOrder;

    public FilesLoader(Context context, String parent, String folder) {
        super(context);
        this.parent = parent;
        this.currentFolder = folder;
        // Read only once here, so a changed sort preference takes effect only in a new loader.
        this.sortOrder = PrefManager.getInstance(context).getVideoSortOrder();
    }


    @Override
    public ArrayList<VideoFile> loadInBackground() {
        try {
            File file = new File(parent, currentFolder);
            String[] list = file
                    .list(FileUtils.Filters.nonHiddenFileNameFilter());
            // A missing or unreadable folder, or an empty one, never sets videoFiles, so a first
            // load then returns null.
            if (list != null) {
                int size = list.length;
                ArrayList<VideoFile> files = new ArrayList<VideoFile>(size);
                if (size > 0) {
                    File currentFile;
                    for (int i = 0; i < size; i++) {
                        currentFile = new File(file, list[i]);
                        files.add(new VideoFile(currentFile));
                    }
                    videoFiles = VideoFileSort.sort(files, sortOrder);
                }
            }
        } catch (Exception e) {

        }
        return videoFiles;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (videoFiles != null) {
            deliverResult(videoFiles);
        } else {
            forceLoad();
        }
    }

}
