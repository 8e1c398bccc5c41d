/*
 * Lists the device's media grouped into albums read from the MediaStore, lets the user pick items,
 * and moves the picked files into a chosen subfolder of the app's folder for that media type.
 * onCreate reads the intent's "type" and "folder" extras and picks the base folder from
 * PrefManager. It then builds the list view, and loadBuckets fills `buckets` on a worker thread
 * before handing off to setupSpinner on the UI thread. Choosing an album points `imgs` at that
 * bucket's list, and `selectedIds` holds positions in `imgs`; the adapters and click listeners all
 * read these shared fields. Hiding runs show_folders_popup and then a MoveImages task, which
 * renames each file, deletes its MediaStore row on a thread pool, records the items in
 * MediaDatabase, writes rotation data and finally drops the moved items from every list.
 */
package com.ixravel.internalhide;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.R;
import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.util.ActivityLogoutNoTitle;
import com.ixravel.util.MediaDatabase;
import com.ixravel.util.MediaDatabase.MediaTypes;
import com.ixravel.util.MyDialogs;
import com.ixravel.util.PrefManager;
import com.ixravel.util.RotationUtils;
import com.ixravel.util.views.RecyclerUtils;
import com.ixravel.util.views.SquareImageView;
import com.ixravel.utils.loader.MediaStoreLoader;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Hides media picked from the device's MediaStore by moving the files into a folder under the
 * app's own directory, by type: pictures, videos or audio.
 */
public class InternalHiderNew extends ActivityLogoutNoTitle {
    /**
     * The list the recycler shows. After an album is chosen it is the same list object as that
     * bucket's images, not a copy, so changes to one are changes to the other. It starts empty, so
     * the adapter reports 0 rows until the load finishes.
     */
    private ArrayList<MediaItem> imgs = new ArrayList<>();
    /**
     * Index 0 is the "all files" bucket, which getBuckets adds before any other. The rest follow
     * in the order their album names first appear in the query results, and spinner positions map
     * straight onto these indexes.
     */
    private ArrayList<MediaBucket> buckets = new ArrayList<>();
    /**
     * Positions into imgs, not MediaStore ids. They are cleared whenever imgs is replaced or
     * shrinks, because old positions would then point at other items.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<>();
    private ContentResolver cr;
    private ProgressBar pBar;
    private Button hide;
    /**
     * Folder name from the intent's "folder" extra, passed to the folder dialog as its current
     * choice.
     */
    private String selectedFolder;
    /**
     * Base directory for the media type; moved files go into a named subfolder of it.
     */
    private String myFolder;

    /**
     * Created on first use by deleteFromContentResolver and created again once it has been shut
     * down. Each MoveImages run shuts it down at its end.
     */
    ExecutorService exec;
    private static final int _thread_pool_size = 5;

    private RecyclerAdapter recAdapter;
    SpinnerAdapter spinnerAdapter;
    MediaStoreLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content resolver and prefs must be set before the type switch and the background
        // load use them.
        setContentView(R.layout.internal_hider_new);
        cr = getContentResolver();
        prefs = new PrefManager(this);

        selectedFolder = getIntent().getStringExtra("folder");

        imageLoader = MediaStoreLoader.getInstance(this);

        // A missing or unknown type falls back to the pictures folder.
        int type = getIntent().getIntExtra("type", MediaTypes._pictures);
        switch (type) {
            case MediaTypes._pictures:
                myFolder = prefs.getMyPictures();
                break;
            case MediaTypes._videos:
                myFolder = prefs.getMyVideos();
                break;
            case MediaTypes._audio:
                myFolder = prefs.getMyAudio();
                break;
            default:
                myFolder = prefs.getMyPictures();
        }
        // setupView has to run before loadBuckets, because the load ends in setupSpinner, whose
        // listener calls recAdapter and updateUI on views that setupView creates.
        setupView(type);
        loadBuckets(type);
    }

    /**
     * Sorts each bucket newest first by dateTaken, which holds DATE_ADDED. The comparator compares
     * the right item to the left, so items dated 200 and 100 come out as 200 then 100. Pictures
     * mode appends the image results and then the video results to the same buckets, so without
     * this sort the two runs would stay in separate blocks.
     */
    public void sortItemsInBucketsByDate() {
        for (MediaBucket bucket: buckets) {
            Collections.sort(bucket.images, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem itemLHS, MediaItem itemRHS) {
                    return Long.compare(itemRHS.dateTaken, itemLHS.dateTaken);
                }
            });
        }
    }

    /**
     * Appends one MediaStore table's rows to buckets. It is called once per type, or twice in
     * pictures mode (images, then videos), so a second call reuses bucket 0 and any album name
     * already present. Audio is grouped by ALBUM rather than by folder name. The Images.Media
     * constants used for the shared columns are the common MediaColumns names, so they also work
     * on the video and audio tables.
     */
    public void getBuckets(int type) {
        try {
            String[] items;
            Uri uri;
            String bucket;
            switch (type) {
                case MediaTypes._videos:
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    bucket = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
                    break;
                case MediaTypes._pictures:
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    bucket = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;

                    break;
                case MediaTypes._audio:
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    bucket = MediaStore.Audio.Media.ALBUM;
                    break;
                default:
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    bucket = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
            }
            ArrayList<String> list = new ArrayList<>(10);
            list.add(bucket);
            list.add(MediaStore.Images.Media.DATA);
            list.add(MediaStore.Images.Media._ID);
            list.add(MediaStore.Images.Media.TITLE);
            list.add(MediaStore.Images.Media.DATE_ADDED);
            // Orientation, location and duration are requested only for the types that have them.
            // For other types getColumnIndex returns -1, which is what the later index checks
            // test. Latitude and longitude are read only under the orientation check, because the
            // three columns are always requested together.
            if (type == MediaTypes._pictures) {
                list.add(MediaStore.Images.Media.ORIENTATION);
                list.add(MediaStore.Images.Media.LATITUDE);
                list.add(MediaStore.Images.Media.LONGITUDE);
            } else if (type == MediaTypes._videos) {
                list.add(MediaStore.Video.Media.DURATION);
            }
            items = new String[list.size()];
            list.toArray(items);
            Cursor cur = cr.query(uri, items, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            MediaItem mediaItem;

            if (cur != null) {
                if (cur.moveToFirst()) {
                    int groupIndex;
                    // Bucket 0 is added only when a query returns at least one row and no bucket
                    // exists yet. If every query is empty, buckets stays empty and the spinner has
                    // nothing to show.
                    if (buckets.size()==0) {
                        buckets.add(new MediaBucket(getString(R.string.internal_hider_all_files)));
                    }
                    int bucketIndex = cur.getColumnIndex(bucket);
                    int pathIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                    int idIndex = cur.getColumnIndex(MediaStore.Images.Media._ID);
                    int titleIndex = cur.getColumnIndex(MediaStore.Images.Media.TITLE);
                    int dateIndex = cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);

                    int orientationIndex = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    int latitudeIndex = cur.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                    int longitudeIndex = cur.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                    int durationIndex = cur.getColumnIndex(MediaStore.Video.Media.DURATION);
                    // A `continue` inside this do-while goes to the moveToNext condition, so
                    // skipped rows still advance the cursor.
                    do {
                        String bucketName;

                        try {
                            bucketName = cur.getString(bucketIndex);
                            // Rows with no album name are left out entirely, even from the
                            // all-files bucket.
                            if (bucketName == null) continue;
                            groupIndex = MediaBucket.indexOfBucket(buckets, bucketName);

                            // The album's bucket is created before the file check below. A bucket
                            // whose files all fail that check stays in the list with zero items.
                            if (groupIndex < 0) {
                                buckets.add(new MediaBucket(bucketName));
                                groupIndex = buckets.size() - 1;
                            }

                            String filePath = cur.getString(pathIndex);
                            File test = new File(filePath);

                            // Missing or zero-length files are skipped, so every listed item has a
                            // real size to show.
                            if (! test.exists() || test.length() <= 0) {
                                // file might have just been deleted
                                continue;
                            }

                            mediaItem = new MediaItem();
                            mediaItem.origPath = filePath;
                            // Both filename and title come from the TITLE column. MoveImages later
                            // overwrites filename with the name the file gets in the album.
                            mediaItem.filename = cur.getString(titleIndex);
                            mediaItem.title = mediaItem.filename;
                            mediaItem.type = type;
                            mediaItem.id = cur.getLong(idIndex);
                            mediaItem.dateTaken = cur.getLong(dateIndex);
                            mediaItem.size = test.length();
                            mediaItem.albumName = bucketName;
                            if (orientationIndex > -1) {
                                mediaItem.orientation = cur.getInt(orientationIndex);
                                mediaItem.latitude = cur.getDouble(latitudeIndex);
                                mediaItem.longitude = cur.getDouble(longitudeIndex);
                            }
                            if (durationIndex > -1)
                                mediaItem.duration = cur.getLong(durationIndex);
                            // The same MediaItem object goes into its album bucket and into bucket
                            // 0, so a single removeAll by object reaches it in both.
                            buckets.get(groupIndex).images.add(mediaItem);
                            buckets.get(0).images.add(mediaItem);

                        } catch (Exception ie) {
                            // A failing row is logged and the loop moves on to the next row.
                            ie.printStackTrace();
                        }

                    } while (cur.moveToNext());
                }
                cur.close();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the queries off the UI thread. buckets is filled there and reaches the spinner only
     * through runOnUiThread after loading ends. Pictures mode loads videos as well, so the grid
     * holds both.
     */
    public void loadBuckets(final int type) {
        Thread t = new Thread() {
            @Override
            public void run() {
                if (type != MediaTypes._pictures) {
                    getBuckets(type);
                } else {
                    getBuckets(MediaTypes._pictures);
                    getBuckets(MediaTypes._videos);
                }
                try {
                    sortItemsInBucketsByDate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                InternalHiderNew.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupSpinner(type);
                    }
                });
            }
        };
        t.start();
    }

    /**
     * The item-selected listener is set before the adapter, so the spinner's first reported
     * selection also sets imgs and refreshes the grid.
     */
    private void setupSpinner(int type) {
        final Spinner spinner = findViewById(R.id.spinner1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // imgs becomes the chosen bucket's own list. The selection is cleared because its
                // positions belonged to the previous list.
                imgs = buckets.get(position).images;
                recAdapter.notifyDataSetChanged();
                selectedIds.clear();
                updateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerAdapter = new SpinnerAdapter(InternalHiderNew.this, type);
        spinner.setAdapter(spinnerAdapter);
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Pictures mode uses a grid whose column count comes from a resource; every other type uses a
     * vertical list. The hide button does nothing while nothing is selected.
     */
    private void setupView(int type) {
        RecyclerView rv = findViewById(R.id.recyclerView1);
        recAdapter = new RecyclerAdapter(LayoutInflater.from(this), type);
        if (type == MediaTypes._pictures) {
            int columnNum = getResources().getInteger(R.integer.photos_per_row);
            rv.setLayoutManager(new GridLayoutManager(this, columnNum));
            rv.addItemDecoration(RecyclerUtils.gridItemDecoration(this, 1, columnNum));
        } else {
            rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            rv.addItemDecoration(RecyclerUtils.listViewDecoration(this));
        }
        rv.setAdapter(recAdapter);
        pBar = findViewById(R.id.progressBar1);
        pBar.setVisibility(View.GONE);
        hide = findViewById(R.id.button1);
        hide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedIds.size() > 0) {
                    show_folders_popup();
                }
            }
        });

        final ImageButton selectAll = findViewById(R.id.button3);
        // The menu label is chosen by comparing sizes when the popup opens, and the click handler
        // checks the sizes again when an entry is clicked. For example, with 3 items and 3
        // selected the menu offers select none and a click clears the selection. With 0 items and
        // 0 selected it also offers select none.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popup = new PopupMenu(InternalHiderNew.this, selectAll);
                if (selectedIds.size() == imgs.size())
                    popup.getMenu().add(R.string.select_none);
                else
                    popup.getMenu().add(R.string.Select_All);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (selectedIds.size() == imgs.size())
                            selectedIds.clear();
                        else {
                            selectedIds.clear();
                            int len = imgs.size();
                            // Selects every position from 0 to len-1.
                            for (int i = 0; i < len; i++) {
                                selectedIds.add(i);
                            }
                        }
                        recAdapter.notifyDataSetChanged();
                        updateUI();
                        return true;
                    }
                });
                popup.show();
            }
        });
        // Sets the initial button text, with no count.
        updateUI();
    }


    /**
     * Creates the base folder for the type, with any parents, before the dialog opens on it.
     * Choosing a folder starts a MoveImages run for that name. Cancelling or dismissing does
     * nothing, and the selection is kept.
     */
    private void show_folders_popup() {
        File folder = new File(myFolder);
        folder.mkdirs();

        MyDialogs.showFoldersDialog(this, myFolder, selectedFolder,
                new MyDialogs.OnSelectionListener() {
                    @Override
                    public void onSelected(String folderName) {
                        new MoveImages().execute(folderName);
                    }

                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onDismissed() {

                    }
                }, getString(android.R.string.ok),
                getString(android.R.string.cancel),
                getString(R.string.select_folder));
    }

    /**
     * Its parameter is the target folder name, progress is the index of the item being moved, and
     * the result is the list of items that really moved. onPreExecute runs on the UI thread, then
     * doInBackground on a worker, then onPostExecute on the UI thread.
     */
    private class MoveImages extends AsyncTask<String, Integer, ArrayList<MediaItem>> {
        // the selected items as they stand when the move starts, taken on the main thread
        private final ArrayList<MediaItem> toMove = new ArrayList<MediaItem>();

        @Override
        protected ArrayList<MediaItem> doInBackground(String... params) {
            File newFile;
            int orientation;
            final String folderName = params[0];
            // Target directory: myFolder/folderName.
            File myFolderFile = new File(myFolder, folderName);

            // The selection was copied in onPreExecute, so taps and bucket changes meanwhile do not
            // change what moves. The hide button is disabled there so that a second move cannot
            // start meanwhile.
            int selectedSize = toMove.size();
            MediaItem item;
            File oldFile;
            HashMap<String, Integer> rotationData = new HashMap<String, Integer>();
            ArrayList<MediaItem> addToMediaDatabase = new ArrayList<MediaItem>(selectedSize);

            // make .thumbs folder
            new File(myFolderFile, "/.thumbs").mkdirs();

            for (int i = 0; i < selectedSize; i++) {
                try {
                    // get image
                    item = toMove.get(i);
                    // Progress is published before each item is handled, so for n items the bar
                    // shows 0 to n-1.
                    publishProgress(i);
                    oldFile = new File(item.origPath);

                    // getSafeFile picks an unused name in the target folder, and item.filename is
                    // updated to that name.
                    newFile = getSafeFile(folderName, oldFile.getName(), item);
                    item.filename = newFile.getName();
                    boolean success = FileUtils.IO.renameFile(oldFile, newFile, false);

                    // When the rename fails, the item is not deleted from the MediaStore, not
                    // recorded and not returned, so it stays in the lists.
                    if (!success)
                        continue;

                    // get and store orientation
                    orientation = item.orientation;
                    // Rotation is keyed by the name the file has in the album, which MediaDatabase
                    // looks it up by, and only nonzero orientations are kept.
                    if (orientation > 0)
                        rotationData.put(newFile.getName(), orientation);
                    // delete image from media store database
                    deleteFromContentResolver(item);
                    // Only moved items are collected here. This list feeds the database and the
                    // list cleanup in onPostExecute.
                    addToMediaDatabase.add(item);

                } catch (Exception e) {
                    // An error on one item is logged and the loop goes on with the rest.
                    e.printStackTrace();
                }
            }

            try {
                MediaDatabase db = MediaDatabase.getDatabase(InternalHiderNew.this);
                // All moved items are recorded in one call after the loop, even when the list is
                // empty.
                db.addItems(folderName, addToMediaDatabase);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (rotationData.size() > 0) {
                    // The rotation file is written only when at least one moved item had a nonzero
                    // orientation.
                    RotationUtils.writeToRotationFile(myFolderFile.getAbsolutePath(), rotationData, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // shutdown lets the queued MediaStore deletions finish but accepts no new ones.
                // The result is returned once they are done or 10 seconds have passed, and the
                // next move creates a fresh pool.
                exec.shutdown();
                exec.awaitTermination(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return addToMediaDatabase;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            pBar.setProgress(values[0]);
        }

        /**
         * Returns myFolder/destDirPath/name for the first name that does not exist; destDirPath
         * receives the folder name. Photo names are passed through HIPEncoder.encodeName before
         * the check, while the counter goes onto the plain name. Suffixes build on the previous
         * try: "a.jpg" becomes "a(1).jpg" and then "a(1)(2).jpg". A name with no dot, or with a
         * dot only at index 0, gets the counter at its end.
         */
        private File getSafeFile(String destDirPath, String nameNoExt, MediaItem item) {
            String testName;
            File testFile;
            int pending = 1;
            for (;;) {
                if (item.isPhoto()) {
                    testName = HIPEncoder.encodeName(nameNoExt);
                } else {
                    testName = nameNoExt;
                }
                testFile = new File(myFolder, destDirPath + "/" + testName);
                if (!testFile.exists()) {
                    break;
                }
                int index;
                if ((index = nameNoExt.lastIndexOf(".")) > 0)
                    nameNoExt = nameNoExt.substring(0, index) + "("+pending+")" + nameNoExt.substring(index);
                else
                    nameNoExt = nameNoExt + "("+pending+")";
                pending++;
            }
            return testFile;
        }

        @Override
        protected void onPreExecute() {
            pBar.setVisibility(View.VISIBLE);
            pBar.setMax(selectedIds.size());
            for (int id : selectedIds)
                toMove.add(imgs.get(id));
            hide.setEnabled(false);
        }

        @Override
        protected void onPostExecute(ArrayList<MediaItem> items) {
            try {
                imgs.removeAll(items);
                for (MediaBucket bucket : buckets) {
                    bucket.images.removeAll(items);
                }
                // "All files" bucket
                buckets.get(0).images.removeAll(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
            selectedIds.clear();
            updateUI();
            recAdapter.notifyDataSetChanged();
            spinnerAdapter.notifyDataSetChanged();
            pBar.setVisibility(View.GONE);
            hide.setEnabled(true);
        }
    }

    /**
     * The label is the hide_selected_files string with " (3)" added when 3 items are selected, and
     * with nothing added when none are.
     */
    private void updateUI() {
        int selectedSize = selectedIds.size();
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.hide_selected_files));
        if (selectedSize > 0) {
            sb.append(" (").append(selectedSize).append(")");
        }
        hide.setText(sb.toString());
    }


    /**
     * Queues deletion of the item's MediaStore row, matched by _ID, on the shared pool. The pool
     * is created again here if MoveImages shut it down. Errors in the delete are ignored.
     */
    private void deleteFromContentResolver(final MediaItem item) {
        if (exec == null || exec.isShutdown()) {
            exec = Executors.newFixedThreadPool(_thread_pool_size);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Uri uri;
                try {
                    // the row goes from the table the item came from
                    uri = item.type == MediaTypes._audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : item.type == MediaTypes._videos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    cr.delete(uri, MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(item.id)});
                } catch (Exception e) {
                }
            }
        };
        exec.execute(runnable);
    }

    /**
     * Toggles a position in selectedIds. Each bind makes a new listener holding the position at
     * bind time, and notifyDataSetChanged rebinds every row, so the stored position stays in step
     * with the row.
     */
    private View.OnClickListener getClickListener(final int position) {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectedIds.contains(position)) {
                    // lastIndexOf gives an int, so remove() takes it as an index and the position is
                    // removed by where it sits in the list, not as an Integer value.
                    selectedIds.remove(selectedIds.lastIndexOf(position));
                } else {
                    selectedIds.add(position);
                }
                // Only the tapped row is rebound, which redraws its selection look.
                recAdapter.notifyItemChanged(position);
                updateUI();
            }
        };
    }

    /**
     * The count reads imgs each time, so swapping imgs and then notifying is enough to show
     * another bucket. Pictures mode gets grid cells, and every other type gets list rows.
     */
    class RecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        int mType;
        LayoutInflater mInflater;

        public RecyclerAdapter(LayoutInflater inflater, int type) {
            mType = type;
            mInflater = inflater;
        }

        @Override
        public int getItemCount() {
            if (imgs != null)
                return imgs.size();
            else
                return 0;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            BaseViewHolder holder;
            if (mType == MediaTypes._pictures) {
                view = mInflater.inflate(R.layout.internal_hider_grid_item, parent, false);
                holder = new GridViewHolder(view);

            } else {
                view = mInflater.inflate(R.layout.internal_hider_music_list, parent, false);
                holder = new ListViewHolder(view);
            }

            return holder;
        }
    }

    /**
     * Common base for both row kinds; its bindData does nothing and each subclass fills its own
     * views.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public void bindData(int position) {

        }
    }

    class GridViewHolder extends BaseViewHolder {
        SquareImageView iv;
        Drawable placeholder;
        TextView duration;
        View itemView;

        GridViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iv = itemView.findViewById(R.id.imageView1);
            placeholder = VectorDrawableCompat.create(getResources(), R.drawable.ic_014_image, getTheme());
            duration = itemView.findViewById(R.id.duration);
        }

        /**
         * Takes milliseconds. For example, 75000 gives 75 s, shown as "01:15", and 3725000 gives
         * 3725 s, shown as "1:02:05".
         */
        private String formatDuration(long duration) {
            long seconds = duration / 1000;
            if (seconds < 3600)
                // Format to MM:SS
                return String.format("%02d:%02d", seconds % 3600 / 60, seconds % 60);
            else
                // Format to H:MM:SS
                return String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }

        @Override
        public void bindData(int position) {
            itemView.setOnClickListener(getClickListener(position));
            MediaItem item = imgs.get(position);
            if (selectedIds.contains(position)) {
                // Selected cells get a translucent colour laid over the image with SRC_ATOP.
                iv.setColorFilter(0x7235E4FF, PorterDuff.Mode.SRC_ATOP);
            } else {
                iv.setColorFilter(null);
            }
            iv.drawPlayIcon(item.isVideo());
            // The loader gets the MediaStore id, the video flag, the orientation and the path, and
            // shows the placeholder until the image is ready.
            imageLoader.DisplayImage(item.id, item.isVideo(), item.orientation, item.origPath, iv, placeholder);
            // Only items with a positive duration, which only video rows provide, show a time.
            // INVISIBLE keeps the label's space in the cell.
            if (item.duration > 0) {
                duration.setText(formatDuration(item.duration));
                duration.setVisibility(View.VISIBLE);
            } else {
                duration.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * List row for video and audio modes, showing name, album and formatted size.
     */
    class ListViewHolder extends BaseViewHolder {

        ImageView image;
        View bgOverlay, convertView;
        TextView album;
        TextView name;
        TextView size;

        ListViewHolder(View convertView) {
            super(convertView);
            this.convertView = convertView;
            image = convertView.findViewById(R.id.image);
            bgOverlay = convertView.findViewById(R.id.relativeLayout1);
            name = convertView.findViewById(R.id.fileName);
            album = convertView.findViewById(R.id.fileAlbum);
            size = convertView.findViewById(R.id.fileSize);
        }

        @Override
        public void bindData(int position) {
            convertView.setOnClickListener(getClickListener(position));
            if (selectedIds.contains(position)) {
                // A selected row gets an activated background, and an unselected row has its
                // background cleared.
                bgOverlay.setBackgroundResource(R.drawable.list_activated_holo);
            } else {
                bgOverlay.setBackgroundDrawable(null);
            }
            MediaItem item = imgs.get(position);
            name.setText(item.filename);
            album.setText(item.albumName);
            size.setText(Formatter.formatFileSize(getApplicationContext(), item.size));
            // Video thumbnails load with orientation 0, and audio rows show a fixed placeholder
            // icon.
            if (item.type == MediaTypes._videos) {
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageLoader.DisplayImage(item.id, true, 0, item.origPath, image, VectorDrawableCompat.create(getResources(), R.drawable.vector_ic_video_placeholder, getTheme()));
            } else if (item.type == MediaTypes._audio) {
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                image.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.vector_ic_audio_placeholder, getTheme()));
            }
        }
    }

    /**
     * Caches a spinner row's views in the view's tag so a reused row skips findViewById.
     */
    private static class SpinnerHolder {
        ImageView image;
        TextView title;
    }

    /**
     * The count reads buckets each time, so notifyDataSetChanged after a move is enough to refresh
     * the album list and its counts.
     */
    private class SpinnerAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        Activity act;
        Drawable placeholder;

        SpinnerAdapter(Activity c, int type) {
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            act = c;
            int placeholderId;
            switch (type) {
                case MediaTypes._videos:
                    placeholderId = R.drawable.vector_ic_video_placeholder;
                    break;
                case MediaTypes._audio:
                    placeholderId = R.drawable.vector_ic_audio_placeholder;
                    break;
                case MediaTypes._pictures:
                default:
                    placeholderId = R.drawable.ic_picture;
                    break;
            }
            // The placeholder matches the media type, and any unknown type gets the picture icon.
            placeholder = VectorDrawableCompat.create(getResources(), placeholderId, getTheme());
        }

        @Override
        public int getCount() {
            return buckets.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position; the listener in setupSpinner uses that position to
            // index buckets.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The drop-down rows use the same layout as the closed spinner.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            SpinnerHolder holder;

            if (convertView == null) {
                view = mInflater.inflate(R.layout.internal_hider_spinner, parent, false);
                holder = new SpinnerHolder();
                holder.image = view.findViewById(R.id.imageView1);
                holder.title = view.findViewById(R.id.textView1);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SpinnerHolder) view.getTag();
            }

            MediaBucket b = buckets.get(position);
            // The title shows the album name and item count, for example "Camera (12)".
            holder.title.setText(b.title + " (" + b.images.size() + ")");
            MediaItem coverItem = b.getThumbImage();
            // When the bucket gives no cover item, the type's placeholder is shown centred
            // instead.
            if (coverItem != null) {
                imageLoader.DisplayImage(coverItem.id,
                        coverItem.isVideo(), coverItem.orientation, coverItem.origPath, holder.image, placeholder);
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.image.setImageDrawable(placeholder);
            }

            return view;

        }

    }
}
