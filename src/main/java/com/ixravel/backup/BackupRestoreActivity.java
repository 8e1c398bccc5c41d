/*
 * Shows and drives the download of backed-up files back to the device, on the same layout as the
 * backup screen. Each set method resets the icon, status text, action button, count and progress
 * bar, and rebinds the single button to Start, Stop or Retry. Control enters from onConnected or
 * an EventCloudReady, which pick a state from backupService, and from EventRestoreUpdate events
 * while a download runs. The files to fetch are the result of getRemoteDiff on the cloud and disk
 * listings, recomputed before each decision.
 */
package com.ixravel.backup;

import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.backup.events.EventCloudReady;
import com.ixravel.backup.events.EventRestoreUpdate;
import com.ixravel.backup.objects.LocalFile;
import com.ixravel.backup.objects.RemoteFile;
import com.ixravel.backup.utils.BaseConnectedActivity;
import com.ixravel.backup.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackupRestoreActivity extends BaseConnectedActivity {

    TextView numPendingFiles;
    ImageView statusIcon;
    TextView statusTextView;
    Button actionBtn;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_restore);

        numPendingFiles = findViewById(R.id.numPendingFiles);
        statusIcon = findViewById(R.id.restoreStatusIcon);
        statusTextView = findViewById(R.id.restoreStatus);
        actionBtn = findViewById(R.id.restoreBtn);

        progressBar = findViewById(R.id.progressBar1);

        setTitle(R.string.restore_from_backup);

        ((TextView) findViewById(R.id.title)).setText(R.string.restore_status);


        setStatusPreReady();
    }

    /**
     * Waiting state: nothing can be clicked until the service reports the cloud ready.
     */
    void setStatusPreReady() {
        statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_black_24dp, getTheme()));
        statusTextView.setText(R.string.please_wait);
        actionBtn.setVisibility(View.INVISIBLE);
        numPendingFiles.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * The state is chosen in order: a running restore shows the download queue, a finished restore
     * shows done, and otherwise the computed difference is offered. Running is checked first, so a
     * restore in progress is never offered to start again.
     */
    void setStatusOnReady() {
        if (backupService.isRestoreRunning()) {
            setStatusOnRestoring(backupService.getDownloadQueue());
        } else if (backupService.isRestoreComplete()) {
            setRestoreStatusCompleted();
        } else {
            progressBar.setVisibility(View.INVISIBLE);

            ArrayList<LocalFile> localFiles = backupService.getObjectsOnDisk();
            final ArrayList<RemoteFile> remoteFiles = backupService.getObjectsOnCloud();
            // The Start listener below captures this list, so Start downloads what was computed
            // here; with an empty list the button still shows and the count reads 0 files.
            final ArrayList<RemoteFile> diff = backupService.getRemoteDiff(remoteFiles, localFiles);

            Log.i("BackupActivity", "l:" + localFiles.size() + ":r:" + remoteFiles.size() + ":diff:" + diff.size());

            statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_black_24dp, getTheme()));

            statusTextView.setText(R.string.confirm_download);
            actionBtn.setText(R.string.start);
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backupService.startRestore(diff);
                    // The view switches to downloading at once rather than waiting for the first
                    // EventRestoreUpdate.
                    setStatusOnRestoring(diff);
                }
            });

            // The size comes from calcSize on the remote entries; for example 4 files totalling 3
            // MB read as 4 files followed by the formatted size in brackets.
            numPendingFiles.setText(String.format(Locale.getDefault(), "%d files (%s)", diff.size(), Formatter.formatFileSize(this, backupService.calcSize(diff))));
            numPendingFiles.setVisibility(View.VISIBLE);
            actionBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloading state; Stop halts the restore and lets setStatusOnReady pick the state again
     * from the service.
     */
    void setStatusOnRestoring(ArrayList<RemoteFile> pending) {
        statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_download_black_24dp, getTheme()));
        statusTextView.setText(R.string.downloading);
        actionBtn.setText(R.string.stop);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupService.stopRestore();

                setStatusOnReady();
            }
        });

        numPendingFiles.setText(getString(R.string.files_pending, pending.size(), Formatter.formatFileSize(this, backupService.calcSize(pending))));
        numPendingFiles.setVisibility(View.VISIBLE);
        actionBtn.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs when an update reports no files left; anything still missing on disk gives an
     * incomplete state whose Retry downloads exactly that list.
     */
    void setStatusOnRestoreComplete() {
        ArrayList<LocalFile> objectsOnDisk = backupService.getObjectsOnDisk();
        ArrayList<RemoteFile> objectsOnCloud = backupService.getObjectsOnCloud();
        final ArrayList<RemoteFile> pending = backupService.getRemoteDiff(objectsOnCloud, objectsOnDisk);

        if (pending.size() > 0) {
            statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_error_outline_black_24dp, getTheme()));
            statusTextView.setText(R.string.download_incomplete);

            actionBtn.setText(R.string.retry);
            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backupService.startRestore(pending);
                    setStatusOnRestoring(pending);

                }
            });

            numPendingFiles.setText(getString(R.string.files_pending, pending.size(), Formatter.formatFileSize(this, backupService.calcSize(pending))));
            numPendingFiles.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            setRestoreStatusCompleted();
        }
    }

    /**
     * Done state; the count line is hidden as well, whereas the backup screen shows totals here.
     */
    void setRestoreStatusCompleted() {
        statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_done_black_24dp, getTheme()));
        statusTextView.setText(R.string.complete);

        actionBtn.setVisibility(View.INVISIBLE);
        numPendingFiles.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the main thread through EventBus MAIN mode, so the view updates are allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloudReady(EventCloudReady e) {
        Log.i("BackupActivity", "onCloudReadyEventReceived");

        setStatusOnReady();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestoreUpdate(EventRestoreUpdate e) {
        // A filesLeft of 0 or less ends the download view and hands the decision to a fresh
        // comparison.
        if (e.filesLeft > 0) {
            setRestoreUpdated(e.filesLeft, e.sizeLeft, e.timeLeft);
        } else {
            setStatusOnRestoreComplete();
        }
    }


    void setRestoreUpdated(int filesLeft, long sizeLeft, long timeLeft) {
        statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_download_black_24dp, getTheme()));
        statusTextView.setText(R.string.downloading);
        actionBtn.setText(R.string.stop);
        actionBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backupService.stopRestore();

                setStatusOnReady();
            }
        });

        String text = getString(R.string.files_pending, filesLeft, Formatter.formatFileSize(this, sizeLeft));

        // A timeLeft of -1 leaves only the count line; 0 or more appends the formatted time on a
        // second line.
        if (timeLeft > -1) {
            text += ("\n" + Utils.getFormattedTimeString(timeLeft));
        }

        numPendingFiles.setText(text);

        numPendingFiles.setVisibility(View.VISIBLE);
        actionBtn.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * If the cloud is not ready yet nothing changes here, and the screen stays waiting until an
     * EventCloudReady arrives.
     */
    @Override
    protected void onConnected() {
        if (backupService.isCloudReady()) {
            onCloudReady(new EventCloudReady());
        }
    }
}
