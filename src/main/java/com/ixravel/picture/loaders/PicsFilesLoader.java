/*
 * Lists the non-hidden files of one folder off the main thread, sorts them by the picture sort
 * order read from preferences at construction, and returns their names. The last list is kept in
 * fList, so a restarted loader delivers it again without rereading the folder.
 */
package com.ixravel.picture.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.util.PrefManager;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;

public class PicsFilesLoader extends AsyncTaskLoader<String[]> {
    private String path;
    private String[] fList;
    private int sortOrder;

    public PicsFilesLoader(Context context, String path) {
        super(context);
        this.path = path;
        sortOrder = PrefManager.getInstance(context).getPicturesSortOrder();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (fList != null) {
            deliverResult(fList);
        } else {
            forceLoad();
        }
    }

    @Override
    public String[] loadInBackground() {
        try {
            fList = FileUtils.Calculate.getNameListFromFiles(HIPEncoder.Sort.sort(new File(path)
                    .listFiles(FileUtils.Filters.nonHiddenFileFilter()), sortOrder));
        } catch (Exception e) {
            // fList is assigned only after the whole chain succeeds, so on failure it keeps any
            // earlier list for the next onStartLoading.
            return null;
        }
        return fList;
    }

}
