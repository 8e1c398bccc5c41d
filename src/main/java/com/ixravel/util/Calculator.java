/*
 * Dialog that shows details of a path. A loader builds them off the main thread as an ordered map
 * from string resource ids to text, and an adapter turns each key into a row title and each value
 * into its detail. For a folder it counts visible subfolders and files recursively and sums sizes;
 * for a file it shows name, modified time, image dimensions and size. The path goes from
 * getInstance through the fragment arguments to onCreateLoader, and the progress bar stays until
 * onLoadFinished.
 */
package com.ixravel.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.ixravel.R;
import com.ixravel.encodelib.HIPEncoder;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Calculator extends AppCompatDialogFragment implements LoaderManager.LoaderCallbacks<LinkedHashMap<Integer, String>> {

    ListView listView;
    View progressBar;
    LayoutInflater mInflater;

    /**
     * The path goes into the arguments bundle so it survives re-creation of the fragment.
     */
    public static Calculator getInstance(String path) {
        Calculator fd = new Calculator();
        Bundle args = new Bundle();
        args.putString("path", path);
        fd.setArguments(args);
        return fd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.filemanager_detailsview_dialog, container, false);
        progressBar = view.findViewById(R.id.progressBar1);
        listView = view.findViewById(R.id.listView1);
        // Disabled, so the rows take no taps and only show data.
        listView.setEnabled(false);
        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        getDialog().setTitle(R.string.Details);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only one here; the arguments bundle carries the path to
        // onCreateLoader.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    @Override
    public Loader<LinkedHashMap<Integer, String>> onCreateLoader(int id, Bundle args) {
        return new GetDetails(getContext(), new File(args.getString("path")));
    }

    @Override
    public void onLoadFinished(Loader<LinkedHashMap<Integer, String>> loader, LinkedHashMap<Integer, String> data) {
        listView.setAdapter(new DetailsAdapter(getContext(), data));
        // The progress bar hides only once results arrive.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<LinkedHashMap<Integer, String>> loader) {

    }

    /**
     * Holds two parallel lists built in the map's order: row titles resolved from the key ids, and
     * the detail strings.
     */
    private static class DetailsAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        ArrayList<String> titles, details;

        DetailsAdapter(Context context, LinkedHashMap<Integer, String> data) {
            this.mInflater = LayoutInflater.from(context);
            titles = new ArrayList<>(data.size());
            details = new ArrayList<>(data.size());
            // LinkedHashMap keeps insertion order, so rows appear in the order loadInBackground
            // put them, such as folders, files, then total size.
            for (Integer i : data.keySet()) {
                details.add(data.get(i));
                titles.add(context.getString(i));
            }
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not row data; nothing here reads items back.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            // A recycled row is reused and only its two texts are replaced.
            if (cv == null)
                cv = mInflater.inflate(R.layout.filemanager_detailsview, parent, false);
            TextView title = cv.findViewById(R.id.textView1);
            TextView details = cv.findViewById(R.id.textView2);
            title.setText(titles.get(position));
            details.setText(this.details.get(position));
            return cv;
        }
    }

    /**
     * The counters are fields that calc accumulates into, from zero on each load. onStartLoading
     * always forces a load, and nothing is cached.
     */
    static class GetDetails extends AsyncTaskLoader<LinkedHashMap<Integer, String>> {
        /**
         * A directory gets counts and a total size; anything else gets single-file details.
         */
        File path;
        int numVisibleFolders, numVisibleFiles;
        long cumulativeSize;

        GetDetails(Context context, File path) {
            super(context);
            this.path = path;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public LinkedHashMap<Integer, String> loadInBackground() {
            LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
            if (path.isDirectory()) {
                // a new load, as when the screen comes back, counts afresh
                numVisibleFolders = numVisibleFiles = 0;
                cumulativeSize = 0;
                calc(path, false);
                // Zero counts get no row, but total size always does. A folder holding two visible
                // files and a hidden subfolder of three files shows files 2, no folders row, and a
                // size covering all five files.
                if (numVisibleFolders > 0)
                    map.put(R.string.folders, String.valueOf(numVisibleFolders));
                if (numVisibleFiles > 0)
                    map.put(R.string.files, String.valueOf(numVisibleFiles));
                map.put(R.string.total_size, FileUtils.Calculate.sizeToStr(cumulativeSize));
            } else {
                // The name is passed through HIPEncoder.decodeName before it is shown, not shown
                // as stored.
                map.put(R.string.name, HIPEncoder.decodeName(path.getName()));
                String formatted = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                        DateFormat.SHORT).format(path.lastModified());
                map.put(R.string.last_modified, formatted);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the image header is read, so no bitmap is allocated; a file that cannot be
                // decoded leaves outWidth at -1 and gets no dimensions row.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path.getAbsolutePath(), options);
                if (options.outWidth > 0)
                    map.put(R.string.dimensions, String.format(Locale.getDefault(), "%1$dx%2$d",
                            options.outWidth, options.outHeight));
                long size = path.length();
                formatted = FileUtils.Calculate.sizeToStr(size);
                // The readable size is followed by the exact count, for 2048 bytes shown as the
                // sizeToStr text then (2048 bytes).
                formatted = String.format(Locale.getDefault(), "%1$s (%2$d bytes)",
                        formatted, size);
                map.put(R.string.file_size, formatted);
            }
            return map;
        }

        // recursively counts visible files and folders and sums up all file sizes
        private void calc(File folder, boolean inHidden) {
            // Unreadable folders give null and are skipped. Hidden entries, and everything under a
            // hidden folder, are not counted, but hidden folders are still descended into and
            // hidden files still add to the size, so the total covers everything.
            File[] files = folder.listFiles();
            if (files != null)
                for (File f : files)
                    if (f.isDirectory()) {
                        if (!inHidden && !f.getName().startsWith("."))
                            numVisibleFolders++;
                        // For a visible root holding .cache, .cache is not counted and is entered
                        // with inHidden true, so none of its contents are counted, while their
                        // sizes still add up.
                        calc(f, inHidden || f.getName().startsWith("."));
                    } else {
                        if (!inHidden && !f.getName().startsWith("."))
                            numVisibleFiles++;
                        // Only files add to the size; a folder's own length is never added.
                        cumulativeSize += f.length();
                    }
        }

    }
}
