/*
 * Lets the user delete cloud backup files that have no match in the local vault. The view starts
 * in a waiting state, and the deletion summary is built once the cloud is ready. That happens
 * either through an EventCloudReady delivered on the main thread or directly from onConnected if
 * the service reports the cloud as already ready. Confirming in the dialog hands the captured list
 * of extra files to backupService.startCleanup. Each later EventRemoteFileDeleted recomputes the
 * cloud-versus-disk difference and shows either the remaining count or the final state. Every
 * status method reads from backupService and writes to the same five views.
 */
package com.ixravel.backup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.backup.events.EventCloudReady;
import com.ixravel.backup.events.EventRemoteFileDeleted;
import com.ixravel.backup.objects.LocalFile;
import com.ixravel.backup.objects.RemoteFile;
import com.ixravel.backup.utils.BaseConnectedActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CleanupBackupActivity extends BaseConnectedActivity {

    /**
     * These views are bound in onCreate, and every status method writes to them, so none of those
     * methods may run before onCreate.
     */
    TextView title;
    TextView numPendingFiles;
    ImageView statusIcon;
    TextView statusTextView;
    Button actionBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The restore screen layout is reused here, so its restore-named ids serve as the cleanup
        // status views.
        setContentView(R.layout.activity_backup_restore);

        title = findViewById(R.id.title);
        numPendingFiles = findViewById(R.id.numPendingFiles);
        statusIcon = findViewById(R.id.restoreStatusIcon);
        statusTextView = findViewById(R.id.restoreStatus);
        actionBtn = findViewById(R.id.restoreBtn);

        title.setText("Cleanup");
        // The screen stays in this waiting state until the cloud is ready, since no file listing
        // is available before that.
        setStatusPreReady();
    }

    void setStatusPreReady() {
        statusIcon.setImageDrawable(VectorDrawableCompat.
                create(getResources(), R.drawable.ic_cloud_black_24dp, getTheme()));
        statusTextView.setText("Please wait");
        // INVISIBLE rather than GONE keeps the hidden views' space, so the layout does not shift
        // when they reappear.
        actionBtn.setVisibility(View.INVISIBLE);
        numPendingFiles.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the cleanup summary from a fresh cloud listing, disk listing and their difference.
     * When the difference is empty it hands off to setStatusOnRestoreComplete, which fetches all
     * three again and shows the complete state.
     */
    void setStatusOnReady() {

        final ArrayList<RemoteFile> objectsOnCloud = backupService.getObjectsOnCloud();
        ArrayList<LocalFile> objectsOnDisk = backupService.getObjectsOnDisk();
        // The extra files are captured as final by the click listeners below, so a later confirm
        // deletes exactly this snapshot rather than a recomputed list.
        final ArrayList<RemoteFile> extraFiles = backupService.getRemoteDiff(objectsOnCloud, objectsOnDisk);

        if (extraFiles.size() > 0) {

            // The positional arguments keep each count next to its size. For example, 10 local
            // files, 12 cloud files and 2 extra files give "Files in current vault: 10 (…)",
            // "Files on cloud: 12 (…)" and "2 files (…) extra files on cloud will be deleted".
            String str = String.format(Locale.getDefault(), "Files in current vault: %1$d (%2$s)" +
                            "\nFiles on cloud: %3$d (%4$s)" +
                            "\n\n%5$d files (%6$s) extra files on cloud will be deleted",
                    objectsOnDisk.size(), Formatter.formatFileSize(this, backupService.calcLocalSize(objectsOnDisk)),
                    objectsOnCloud.size(), Formatter.formatFileSize(this, backupService.calcSize(objectsOnCloud)),
                    extraFiles.size(), Formatter.formatFileSize(this, backupService.calcSize(extraFiles)));
            statusIcon.setImageDrawable(VectorDrawableCompat.
                    create(getResources(), R.drawable.ic_cloud_black_24dp, getTheme()));
            statusTextView.setText("Confirm");
            actionBtn.setText("Delete");
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here the size argument is the long returned by calcSize, passed without
                    // Formatter.formatFileSize, so %s prints it as a plain number.
                    String message = String.format(Locale.getDefault(), "Are you sure you want " +
                                    "to delete %d files (%s) from your cloud backup."
                            , extraFiles.size(), backupService.calcSize(extraFiles));
                    AlertDialog alertDialog = new AlertDialog.Builder(CleanupBackupActivity.this)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cleanup runs in the service, and progress comes back as
                                    // EventRemoteFileDeleted events handled in onRestoreUpdate.
                                    backupService.startCleanup(extraFiles);
                                    setStatusOnRestoring(extraFiles);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                // Cancel only dismisses the dialog, so the summary and the Delete
                                // button stay as they were.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setMessage(message)
                            .create();
                    alertDialog.show();
                }
            });

            numPendingFiles.setText(str);
            numPendingFiles.setVisibility(View.VISIBLE);
            actionBtn.setVisibility(View.VISIBLE);
        } else {
            setStatusOnRestoreComplete();
        }

    }

    /**
     * GONE removes the action button while deletion is pending, so the confirm flow cannot be
     * started again for the same files.
     */
    void setStatusOnRestoring(ArrayList<RemoteFile> remoteFiles) {
        statusIcon.setImageDrawable(VectorDrawableCompat.
                create(getResources(), R.drawable.ic_cloud_off_black_24dp, getTheme()));
        statusTextView.setText("Pending");
        actionBtn.setVisibility(View.GONE);

        numPendingFiles.setText(String.format(Locale.getDefault(), "%d files (%s)",
                remoteFiles.size(), Formatter.formatFileSize(this, backupService.calcSize(remoteFiles))));

        numPendingFiles.setVisibility(View.VISIBLE);
    }

    /**
     * Reached when no extra files remain after cleanup or on first check. If the recomputed
     * difference is still non-empty, it shows the same summary with a Retry button that runs the
     * same confirm flow on the new list.
     */
    void setStatusOnRestoreComplete() {
        final ArrayList<RemoteFile> objectsOnCloud = backupService.getObjectsOnCloud();
        ArrayList<LocalFile> objectsOnDisk = backupService.getObjectsOnDisk();
        final ArrayList<RemoteFile> extraFiles = backupService.getRemoteDiff(objectsOnCloud, objectsOnDisk);

        if (extraFiles.size() > 0) {
            String str = String.format(Locale.getDefault(), "Files in current vault: %1$d (%2$s)" +
                            "\nFiles on cloud: %3$d (%4$s)" +
                            "\n\n%5$d files (%6$s) extra files on cloud will be deleted",
                    objectsOnDisk.size(), Formatter.formatFileSize(this, backupService.calcLocalSize(objectsOnDisk)),
                    objectsOnCloud.size(), Formatter.formatFileSize(this, backupService.calcSize(objectsOnCloud)),
                    extraFiles.size(), Formatter.formatFileSize(this, backupService.calcSize(extraFiles)));

            statusIcon.setImageDrawable(VectorDrawableCompat.
                    create(getResources(), R.drawable.ic_cloud_black_24dp, getTheme()));
            statusTextView.setText("Confirm");
            actionBtn.setText("Retry");
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = String.format(Locale.getDefault(), "Are you sure you want " +
                                    "to delete %d files (%s) from your cloud backup."
                            , extraFiles.size(), backupService.calcSize(extraFiles));
                    AlertDialog alertDialog = new AlertDialog.Builder(CleanupBackupActivity.this)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backupService.startCleanup(extraFiles);
                                    setStatusOnRestoring(extraFiles);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setMessage(message)
                            .create();
                    alertDialog.show();
                }
            });

            numPendingFiles.setText(str);
            numPendingFiles.setVisibility(View.VISIBLE);
            actionBtn.setVisibility(View.VISIBLE);
        } else {
            // No extra files remain on the cloud, so the done icon is shown and both the details
            // and the button are hidden.
            statusIcon.setImageDrawable(VectorDrawableCompat.
                    create(getResources(), R.drawable.ic_cloud_done_black_24dp, getTheme()));
            statusTextView.setText("Complete");
            actionBtn.setVisibility(View.INVISIBLE);
            numPendingFiles.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Delivered on the main thread, so the handler can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloudReady(EventCloudReady event) {
        setStatusOnReady();
    }

    /**
     * Each deletion event recomputes the whole difference rather than decrementing a counter. For
     * example, 5 pending files with one deleted leave 4, and when none remain the complete state
     * is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestoreUpdate(EventRemoteFileDeleted event) {

        ArrayList<RemoteFile> pendingDeletion = backupService.getRemoteDiff(
                backupService.getObjectsOnCloud(), backupService.getObjectsOnDisk());
        if (pendingDeletion.size() > 0) {
            setRestoreUpdated(pendingDeletion.size(),
                    backupService.calcSize(pendingDeletion));
        } else {
            setStatusOnRestoreComplete();
        }
    }

    /**
     * Shows progress from a count and a byte total, with the byte total formatted into a readable
     * size.
     */
    void setRestoreUpdated(int numFilesPending, long totalSizePending) {

        statusIcon.setImageDrawable(VectorDrawableCompat.
                create(getResources(), R.drawable.ic_cloud_off_black_24dp, getTheme()));
        statusTextView.setText("Pending");

        String str = String.format(Locale.getDefault(), "%d files (%s)",
                numFilesPending, Formatter.formatFileSize(this, totalSizePending));

        numPendingFiles.setText(str);
        numPendingFiles.setVisibility(View.VISIBLE);
        actionBtn.setVisibility(View.GONE);
    }

    /**
     * If the cloud is already ready when the service connects, the ready handler is called
     * directly instead of waiting for an event.
     */
    @Override
    protected void onConnected() {
        if (backupService.isCloudReady()) {
            onCloudReady(new EventCloudReady());
        }
    }
}
