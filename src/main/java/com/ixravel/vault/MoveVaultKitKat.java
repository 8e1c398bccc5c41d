/*
 * Lets the user choose which storage volume holds the vault and moves the vault there. onCreate
 * lists one entry per app-specific external files directory, marks the volume holding the current
 * vault as active, and labels each entry internal or external. A background task shows the vault's
 * size. Tapping an inactive row asks for confirmation, shows a progress bar on that row and
 * merge-moves the vault's ProgramData folder in the background, with the list disabled and back
 * ignored meanwhile. On success the new location is saved to preferences and the list is rebuilt.
 */
package com.ixravel.vault;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.R;
import com.ixravel.util.PrefManager;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class MoveVaultKitKat extends AppCompatActivity
{
    private ListAdapter adapter;
    /**
     * Shared by the adapter and the click listener, so a row's position is its index here;
     * resetFilesystems clears and refills it.
     */
    ArrayList<FileSystem> filesystems = new ArrayList<>(2);
    private ListView lv;
    private PrefManager prefs;
    /**
     * Root of the volume holding the vault: the stored location with its fixed suffix removed.
     * MoveTask moves vaultLoc/ProgramData and, on success, sets this to the target path.
     */
    private String vaultLoc;

    public void onCreate(Bundle savedInstanceState) {
        prefs = new PrefManager(this);
        // The theme is applied before super.onCreate so the layout is inflated with it.
        prefs.changeThemes(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changevaultlockitkat);
        // Runs after prefs is set, because it reads the stored vault location.
        resetFilesystems();
        // For example, a stored "/storage/X/ProgramData/Android/Language/.fr" gives "/storage/X".
        vaultLoc = prefs.getVaultLoc().replace("/ProgramData/Android/Language/.fr", "");
        lv = findViewById(R.id.listView1);
        adapter = new ListAdapter(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileSystem lv_fs = filesystems.get(position);
                // Tapping the volume that already holds the vault does nothing.
                if (!lv_fs.active) {
                    confirmMove(lv_fs);
                }
            }
        });

        // getSupportActionBar can return null when the theme has no action bar; the empty catch
        // then leaves the up button off.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
        // Sizing the vault can be slow, so it runs off the main thread and fills in its text when
        // done.
        new VaultSize().execute();
        setTitle(getString(R.string.change_vault_location));

    }

    private void confirmMove(final FileSystem fs) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.change_vault_confirm, fs.getName())).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clears the active flag and sets the moving flag; notifyDataSetChanged redraws
                // the row with its progress bar before the move starts.
                fs.setMovingTo();
                adapter.notifyDataSetChanged();
                new MoveTask(fs.getWritablePath()).execute();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void resetFilesystems() {
        filesystems.clear();
        // getExternalFilesDirs gives one app-specific directory per volume. An entry can be null,
        // and getAbsolutePath then throws, so the catch skips it.
        File[] externalStorages = getExternalFilesDirs(null);
        if (externalStorages != null && externalStorages.length > 0) {
            for (File externalStorage : externalStorages) {
                try {
                    this.filesystems.add(new FileSystem(this, externalStorage.getAbsolutePath()));
                } catch (Exception e) {
                }
            }
        }
        try {
            // Matching uses FileSystem.equals, which compares used-block counts, so any path on a
            // volume matches that volume's entry.
            FileSystem vaultFs = new FileSystem(this, this.prefs.getVaultLoc());
            FileSystem internalFs = new FileSystem(this, Environment.getExternalStorageDirectory().getAbsolutePath());
            for (FileSystem fs : this.filesystems) {
                if (fs.equals(vaultFs)) {
                    fs.setActive();
                }
                // Every entry gets a name and icon. Any entry that does not match the primary
                // external storage root is labelled external.
                if (fs.equals(internalFs)) {
                    fs.setInternalStorage();
                } else {
                    fs.setExternalStorage();
                }
            }
        } catch (Exception e) {
        }
    }

    public void onBackPressed() {
        // The list is disabled while MoveTask runs, so back, and up through onOptionsItemSelected,
        // is ignored until the move ends.
        if (lv.isEnabled()) {
            finish();
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routing up through onBackPressed makes it use the same guard.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads filesystems directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class ListAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        class ViewHolder {
            ImageView activeIcon;
            ProgressBar movingBar;
            ImageView storageIcon;
            TextView storageSpace;
            TextView storagename;
        }

        ListAdapter(Context context) {
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return filesystems.size();
        }

        public FileSystem getItem(int position) {
            return filesystems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep their looked-up views in a ViewHolder stored as the tag, which avoids
         * repeated findViewById calls.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.mInflater.inflate(R.layout.changevaultlockitkat_list, parent, false);
                holder = new ViewHolder();
                holder.storagename = convertView.findViewById(R.id.textView1);
                holder.storageIcon = convertView.findViewById(R.id.imageView1);
                holder.activeIcon = convertView.findViewById(R.id.imageView2);
                holder.movingBar = convertView.findViewById(R.id.progressBar1);
                holder.storageSpace = convertView.findViewById(R.id.textView2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FileSystem fs = filesystems.get(position);
            holder.storagename.setText(fs.getName());
            holder.storageIcon.setImageDrawable(fs.getIcon());
            if (fs.active) {
                VectorDrawableCompat checkMark = VectorDrawableCompat.create(getResources(), R.drawable.ic_movevault_selected, getTheme());
                holder.activeIcon.setImageDrawable(checkMark);
            } else {
                // Clearing is needed because a recycled row may still show another entry's check
                // mark.
                holder.activeIcon.setImageBitmap(null);
            }
            if (fs.isMovingTo) {
                holder.movingBar.setVisibility(View.VISIBLE);
            } else {
                holder.movingBar.setVisibility(View.GONE);
            }
            // The format string takes the available size first, then the total.
            holder.storageSpace.setText(getString(R.string.change_vault_available_size, fs.availableSize(), fs.totalSize()));
            return convertView;
        }
    }

    /**
     * Runs in order: onPreExecute disables the list, doInBackground moves the files, and
     * onPostExecute re-enables the list.
     */
    private class MoveTask extends AsyncTask<Void, String, Boolean> {
        private String moveTo;

        MoveTask(String move) {
            this.moveTo = move;
        }

        protected Boolean doInBackground(Void... params) {
            // Only a merge that moved every file saves the new location in onPostExecute.
            return FileUtils.IO.mergeMoveDirectory(new File(vaultLoc, "ProgramData"), new File(moveTo));
        }

        public void onPostExecute(Boolean success) {
            if (success) {
                vaultLoc = this.moveTo;
                // The suffix is appended again so the stored value has the same form that onCreate
                // strips.
                prefs.setVaultLoc(getApplicationContext(), new File(this.moveTo, "/ProgramData/Android/Language/.fr").getAbsolutePath());
                // Rebuilding the list re-reads block counts and marks the new volume active.
                resetFilesystems();
                adapter.notifyDataSetChanged();
            }
            // Runs whether or not the move succeeded.
            lv.setEnabled(true);
        }

        public void onPreExecute() {
            lv.setEnabled(false);
        }
    }

    private class VaultSize extends AsyncTask<Void, Void, Long> {
        protected Long doInBackground(Void... params) {
            // Measures the full stored path, including the suffix, not vaultLoc.
            return FileUtils.Calculate.sizeOfDirectory(new File(prefs.getVaultLoc()));
        }

        /**
         * Writes the byte count, formatted for display, into textView1 of the activity layout, not
         * into a list row.
         */
        protected void onPostExecute(Long result) {
            ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.change_vault_size_of_vault, Formatter.formatFileSize(MoveVaultKitKat.this, result)));
        }
    }

    /**
     * One storage volume, with block counts read once when the object is built.
     */
    private class FileSystem {
        private boolean active;
        private Activity context;
        private Drawable icon;
        private boolean isMovingTo;
        public String name;
        private long totalBlocks, availableBlocks, blockSize;
        private String writablePath;

        private FileSystem(Activity context, String writablePath) {
            this.context = context;
            Log.i("Video", "FS:" + writablePath);
            StatFs statFs = null;
            try {
                // The canonical path resolves symlinks. If that throws, the absolute path is
                // tried. If both fail, statFs stays null.
                statFs = new StatFs(new File(writablePath).getCanonicalPath());
            } catch (Exception e1) {
                try {
                    statFs = new StatFs(new File(writablePath).getAbsolutePath());
                } catch (Exception e2) {
                }
            }
            if (statFs != null) {
                // The counts are kept as long, so the sizes that multiply them do not overflow. For
                // example, 15,000,000 blocks of 4096 bytes is 61,440,000,000 bytes, which an int
                // cannot hold.
                this.availableBlocks = statFs.getAvailableBlocks();
                this.totalBlocks = statFs.getBlockCount();
                this.blockSize = statFs.getBlockSize();
            } else {
                // With zero counts, both sizes format as zero bytes.
                this.availableBlocks = 0;
                this.totalBlocks = 0;
                this.blockSize = 0;
            }
            this.writablePath = writablePath;
        }

        private void setInternalStorage() {
            this.name = getString(R.string.change_vault_internal_storage);
            this.icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_movevault_internalstorage, getTheme());
            // For the internal entry, the move target becomes the storage root rather than the
            // app-specific directory that external entries keep.
            this.writablePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        private void setExternalStorage() {
            this.name = getString(R.string.change_vault_external_storage);
            this.icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_movevault_externalstorage, getTheme());
        }

        private String getWritablePath() {
            return this.writablePath;
        }

        private String totalSize() {
            // For example, 1,000 blocks of 4096 bytes formats 4,096,000 bytes.
            return Formatter.formatFileSize(this.context, this.totalBlocks * this.blockSize);
        }

        private String availableSize() {
            return Formatter.formatFileSize(this.context, this.availableBlocks * this.blockSize);
        }

        // A volume is identified by its count of used blocks.
        public int hashCode() {
            // For example, 1,000 total blocks with 400 available gives 600.
            return (int) (this.totalBlocks - this.availableBlocks);
        }

        public String getName() {
            return this.name;
        }

        public Drawable getIcon() {
            return this.icon;
        }

        public void setInactive() {
            this.active = false;
            this.isMovingTo = false;
        }

        /**
         * Active and moving are exclusive; each setter sets one flag and clears the other.
         */
        private void setActive() {
            this.active = true;
            this.isMovingTo = false;
        }

        private void setMovingTo() {
            this.active = false;
            this.isMovingTo = true;
        }

        public boolean equals(Object o) {
            // Consistent with hashCode: two entries are equal exactly when their used-block counts
            // match.
            return (o instanceof FileSystem) && o.hashCode() == hashCode();
        }
    }
}
