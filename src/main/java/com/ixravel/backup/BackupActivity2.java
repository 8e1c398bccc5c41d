/*
 * Shows a status line and three toggles over the service listings and the preferences that drive
 * the backup. The automatic and Wi-Fi switches write PrefManager flags. The album rows turn into
 * the set of excluded album keys. Every change calls rescan, which puts the status line back to
 * waiting and asks the bound service to look again. The status line is rebuilt when
 * EventCloudReady arrives, or when onConnected finds the listings already there. EventCloudError
 * replaces it with a no-connection message.
 */
package com.ixravel.backup;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravel.backup.events.EventCloudError;
import com.ixravel.backup.events.EventCloudReady;
import com.ixravel.backup.objects.RemoteFile;
import com.ixravel.backup.utils.BaseConnectedActivity;
import com.dalsanex.fileutils.FileUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The cloud backup's home, opened once setup is done: the backup's state, the way to back up,
 * restore and clean up, whether to back up automatically and on Wi-Fi only, and which albums the
 * backup takes (a ticked album is backed up).
 */
public class BackupActivity2 extends BaseConnectedActivity implements View.OnClickListener {
    /**
     * Holds "please wait" until a ready or error event replaces it.
     */
    private TextView state;
    private ListView albums;
    /**
     * Row i's album key, in the same "<sub>/<album>" form as the excluded set.
     */
    private final ArrayList<String> albumKeys = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        setTitle(R.string.cloud_backup);
        state = findViewById(R.id.backupState);
        state.setText(R.string.please_wait);
        findViewById(R.id.backupNow).setOnClickListener(this);
        findViewById(R.id.restore).setOnClickListener(this);
        findViewById(R.id.cleanup).setOnClickListener(this);

        CompoundButton automatic = findViewById(R.id.autoBackup);
        // The switch shows the inverse of the stored disabled flag.
        automatic.setChecked(!prefs.isBackupDisabled());
        automatic.setOnCheckedChangeListener((button, checked) -> {
            prefs.isBackupDisabled(!checked);
            rescan();
        });
        CompoundButton wifiOnly = findViewById(R.id.wifiOnly);
        wifiOnly.setChecked(prefs.backupOnWifiOnly());
        wifiOnly.setOnCheckedChangeListener((button, checked) -> {
            prefs.backupOnWifiOnly(checked);
            rescan();
        });

        // The albums are the non-hidden folders under each of the three vault subfolders, sorted
        // by name ascending. A missing subfolder lists null and adds no rows.
        for (String sub : new String[]{"Pictures", "Videos", "Audio"}) {
            File[] folders = new File(prefs.getVaultLoc(), sub).listFiles(FileUtils.Filters.nonHiddenFoldersFilter());
            if (folders != null)
                for (File folder : FileUtils.Sort.sort(folders, FileUtils.Sort.SORT_NAME_ASC))
                    albumKeys.add(sub + File.separator + folder.getName());
        }
        albums = findViewById(R.id.albums);
        albums.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, albumKeys));
        // The stored set names excluded albums, so a row is ticked when its key is absent. An
        // album not yet in the set is therefore ticked and backed up.
        HashSet<String> excluded = new HashSet<>(Arrays.asList(prefs.getExcludedfoldersFromBackup()));
        for (int i = 0; i < albumKeys.size(); i++)
            albums.setItemChecked(i, !excluded.contains(albumKeys.get(i)));
        albums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilt from every row's tick, not only the tapped one. Any stored key for an
                // album no longer listed here is dropped by this write.
                HashSet<String> excluded = new HashSet<>();
                for (int i = 0; i < albumKeys.size(); i++)
                    if (!albums.isItemChecked(i))
                        excluded.add(albumKeys.get(i));
                prefs.setExcludedfoldersFromBackup(excluded);
                rescan();
            }
        });
    }

    /** The service lists the cloud and the vault again under the new settings. */
    private void rescan() {
        // If the service isn't bound, backupService is null and only the text changes. The saved
        // settings are then picked up by the scan BaseConnectedActivity starts on the next
        // connection.
        state.setText(R.string.please_wait);
        if (backupService != null)
            backupService.updateExcludedFolders();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any id other than backupNow and restore opens clean-up. Only the three buttons are given
        // this listener.
        startActivity(new Intent(this, id == R.id.backupNow ? BackupCreateActivity.class
                : id == R.id.restore ? BackupRestoreActivity.class : CleanupBackupActivity.class));
    }

    @Override
    protected void onConnected() {
        // The ready event may have been posted before this screen registered, so when the service
        // already reports ready, the handler is called directly.
        if (backupService.isCloudReady())
            onCloudReady(new EventCloudReady());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloudReady(EventCloudReady event) {
        ArrayList<RemoteFile> cloud = backupService.getObjectsOnCloud();
        // pending is the number of entries in the service's diff of the disk listing against the
        // cloud listing.
        int pending = backupService.getDiff(backupService.getObjectsOnDisk(), cloud).size();
        String text = getString(R.string.backup_complete_num_files, cloud.size(),
                Formatter.formatFileSize(this, backupService.calcSize(cloud)));
        // At most one extra line is added, chosen in this order: backup off, storage full, files
        // waiting. No line is added when nothing is pending.
        if (prefs.isBackupDisabled())
            text += "\n" + getString(R.string.backup_is_off);
        else if (backupService.isBackupLimitExceeded())
            text += "\n" + getString(R.string.backup_storage_is_full);
        else if (pending > 0)
            text += "\n" + getString(R.string.files_waiting_for_backup, pending);
        state.setText(text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloudError(EventCloudError event) {
        // Any cloud error shows as no internet connection, whatever its cause.
        state.setText(R.string.no_internet_connection);
    }
}
