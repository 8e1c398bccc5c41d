/*
 * Shows the state of an upload backup on one screen and lets the user start, stop or retry it.
 * Each set method resets the same icon, status text, action button, count text and progress bar,
 * and rebinds the button's click listener, so the one button means Start, Stop, Retry or Get space
 * depending on the state. Control enters from onConnected, from the onActivityResult return of the
 * subscription screen, or from EventCloudReady, EventBackupStarted, EventBackupUpdate and
 * EventCloudError handlers that run on the main thread. The pending list is recomputed from
 * backupService's cloud and disk listings whenever a decision needs it.
 */
package com.ixravel.backup;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.backup.events.EventBackupStarted;
import com.ixravel.backup.events.EventBackupUpdate;
import com.ixravel.backup.events.EventCloudError;
import com.ixravel.backup.events.EventCloudReady;
import com.ixravel.backup.objects.LocalFile;
import com.ixravel.backup.objects.RemoteFile;
import com.ixravel.backup.utils.BaseConnectedActivity;
import com.ixravel.backup.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The status methods call backupService without checking it for null, so callers must only reach
 * them once the service is available.
 */
public class BackupCreateActivity extends BaseConnectedActivity {
    private static final String tag = "BackupCreateActivity";
    /**
     * Request code for the subscription screen; onActivityResult matches on it so other results
     * are ignored.
     */
    private static final int REQUEST_GET_BACKUP_SUBSCRIPTION = 10;

    TextView numPendingFiles;
    ImageView statusIcon;
    TextView statusTextView;
    Button actionBtn;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The restore screen uses the same layout, so the view ids carry restore names; the title
        // and heading set below tell the two screens apart.
        setContentView(R.layout.activity_backup_restore);

        numPendingFiles = findViewById(R.id.numPendingFiles);
        statusIcon = findViewById(R.id.restoreStatusIcon);
        statusTextView = findViewById(R.id.restoreStatus);
        actionBtn = findViewById(R.id.restoreBtn);

        setTitle(R.string.create_backup);

        progressBar = findViewById(R.id.progressBar1);
        // The bar spins without a value while the screen waits for the service to be ready.
        progressBar.setIndeterminate(true);

        ((TextView) findViewById(R.id.title)).setText(R.string.backup_status);

        // The screen stays in this waiting state until onConnected or an EventCloudReady moves it
        // on.
        setStatusPreReady();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a purchase the limit is checked again with the new space.
        if (requestCode == REQUEST_GET_BACKUP_SUBSCRIPTION && resultCode == RESULT_OK && backupService != null) {
            setStatusPreReady();
            // Resetting the view before initService hides the old limit message while the service
            // starts over.
            backupService.initService();
        }
    }

    /**
     * Waiting state: the button and count are hidden so nothing can be clicked before the file
     * lists exist.
     */
    void setStatusPreReady() {
        statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_black_24dp, getTheme()));
        statusTextView.setText(R.string.please_wait);
        actionBtn.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        numPendingFiles.setVisibility(View.INVISIBLE);
    }

    void setStatusOnReady() {
        ArrayList<RemoteFile> objectsOnCloud = backupService.getObjectsOnCloud();
        ArrayList<LocalFile> objectsOnDisk = backupService.getObjectsOnDisk();
        // The pending list comes from getDiff on the disk and cloud listings; it is what Start
        // uploads, and an empty list means the backup is already current.
        ArrayList<LocalFile> pending = backupService.getDiff(objectsOnDisk, objectsOnCloud);

        int size = pending.size();
        if (size > 0) {
            // A running backup with files left goes straight to the uploading view, so reopening
            // the screen mid-upload shows Stop rather than Start.
            if (backupService.isBackupRunning()) {
                setStatusOnBackupStart(pending);
            } else {
                statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_black_24dp, getTheme()));

                statusTextView.setText(R.string.confirm);
                actionBtn.setText(R.string.start_backup);
                // The listener captures this pending list, so Start uploads the list computed here
                // rather than a fresh one.
                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backupService.startBackup(pending);
                    }
                });

                // calcLocalSize sums the pending local files, and Formatter.formatFileSize turns
                // that byte count into a locale-aware string such as 2.0 MB.
                numPendingFiles.setText(getString(R.string.files_pending, pending.size(), Formatter.formatFileSize(this, backupService.calcLocalSize(pending))));
                numPendingFiles.setVisibility(View.VISIBLE);
                actionBtn.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            setBackupStatusComplete();
        }
    }

    /**
     * Done state: the count and size cover everything on the cloud, not only what the last run
     * uploaded.
     */
    void setBackupStatusComplete() {
        ArrayList<RemoteFile> objectsOnCloud = backupService.getObjectsOnCloud();

        statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_done_black_24dp, getTheme()));
        statusTextView.setText(R.string.complete);

        actionBtn.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        numPendingFiles.setVisibility(View.VISIBLE);

        // Remote entries are sized with calcSize, while local lists elsewhere use calcLocalSize.
        numPendingFiles.setText(getString(R.string.backup_complete_num_files, objectsOnCloud.size(), Formatter.formatFileSize(this, backupService.calcSize(objectsOnCloud))));
    }

    /**
     * Error state: Retry returns to waiting and reinitialises the service, the same path that runs
     * after a purchase.
     */
    void setBackupStatusError(String errorMessage) {
        statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_error_outline_black_24dp, getTheme()));
        statusTextView.setText(R.string.error);
        actionBtn.setText(R.string.retry);
        actionBtn.setVisibility(View.VISIBLE);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStatusPreReady();
                backupService.initService();
            }
        });
        numPendingFiles.setVisibility(View.VISIBLE);
        numPendingFiles.setText(errorMessage);
        progressBar.setVisibility(View.INVISIBLE);
    }


    /**
     * Uploading state, used both when a backup is already running and when EventBackupStarted
     * arrives; Stop halts the service and then recomputes through setStatusOnReady.
     */
    void setStatusOnBackupStart(ArrayList<LocalFile> pending) {
        statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_upload_black_24dp, getTheme()));
        statusTextView.setText(R.string.uploading);
        actionBtn.setText(R.string.stop);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupService.stopBackup();

                setStatusOnReady();
            }
        });

        numPendingFiles.setText(getString(R.string.files_pending, pending.size(), Formatter.formatFileSize(this, backupService.calcLocalSize(pending))));
        numPendingFiles.setVisibility(View.VISIBLE);
        actionBtn.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs when an update reports no files left; disk and cloud are compared again, so files that
     * did not reach the cloud show as incomplete with a Retry that uploads exactly them.
     */
    void setStatusOnBackupComplete() {
        ArrayList<RemoteFile> objectsOnCloud = backupService.getObjectsOnCloud();
        ArrayList<LocalFile> objectsOnDisk = backupService.getObjectsOnDisk();
        ArrayList<LocalFile> pending = backupService.getDiff(objectsOnDisk, objectsOnCloud);

        if (pending.size() > 0) {
            statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_error_outline_black_24dp, getTheme()));
            statusTextView.setText(R.string.incomplete);

            actionBtn.setText(R.string.retry);
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backupService.startBackup(pending);
                }
            });
            numPendingFiles.setText(getString(R.string.files_pending, pending.size(), Formatter.formatFileSize(this, backupService.calcLocalSize(pending))));
            numPendingFiles.setVisibility(View.VISIBLE);
        } else {
            setBackupStatusComplete();
        }
        // Hidden in both branches; setBackupStatusComplete hides it as well.
        progressBar.setVisibility(View.INVISIBLE);
    }


    /**
     * EventBus MAIN mode delivers this on the main thread, which the view changes need. A full
     * backup store shows the subscription offer instead of the file comparison.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloudReady(EventCloudReady e) {
        if (backupService != null) {
            //check if backup limit exceeded
            if (backupService.isBackupLimitExceeded()) {
                setBackupLimitExceeded();
            } else {
                setStatusOnReady();
            }
        }
    }

    /**
     * The button opens the subscription screen for a result; a successful return is handled in
     * onActivityResult.
     */
    void setBackupLimitExceeded() {
        statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_error_outline_black_24dp, getTheme()));
        statusTextView.setText(R.string.error);
        actionBtn.setText(R.string.get_unlimited_space);
        actionBtn.setVisibility(View.VISIBLE);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackupCreateActivity.this, GetBackupSubscription.class);
                BackupCreateActivity.this.startActivityForResult(intent, REQUEST_GET_BACKUP_SUBSCRIPTION);
            }
        });
        numPendingFiles.setVisibility(View.VISIBLE);
        numPendingFiles.setText(R.string.backup_storage_is_full);
        progressBar.setVisibility(View.INVISIBLE);
    }


    /**
     * While setup is still needed the screen closes; otherwise every cloud error is shown with the
     * no internet connection message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackupError(EventCloudError error) {
        if (prefs.needsSetup()) {
            finish();
        } else {
            setBackupStatusError(getString(R.string.no_internet_connection));
        }
    }

    /**
     * A filesLeft of 0 or less means the run ended, and the final state then comes from a fresh
     * comparison in setStatusOnBackupComplete rather than from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackupUpdated(EventBackupUpdate event) {
        if (event.filesLeft > 0) {
            setBackupUpdated(event.filesLeft, event.sizeLeft, event.timeLeft);
        } else {
            setStatusOnBackupComplete();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackupStarted(EventBackupStarted event) {
        // The bar's maximum is the number of files in this run.
        progressBar.setMax(event.files.size());
        setStatusOnBackupStart(event.files);
    }


    /**
     * The whole uploading view is rebuilt on each update, so the button carries its Stop listener
     * whatever state the screen was in before.
     */
    void setBackupUpdated(int filesLeft, long sizeLeft, long timeLeft) {
        statusIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_upload_black_24dp, getTheme()));
        statusTextView.setText(R.string.uploading);
        actionBtn.setText(R.string.stop);
        actionBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backupService.stopBackup();

                setStatusOnReady();
            }
        });

        String text = getString(R.string.files_pending, filesLeft, Formatter.formatFileSize(this, sizeLeft));

        // A timeLeft of -1 leaves only the count line; 0 or more appends a second line from
        // Utils.getFormattedTimeString.
        if (timeLeft > -1) {
            text += ("\n" + Utils.getFormattedTimeString(timeLeft));
        }

        numPendingFiles.setText(text);

        numPendingFiles.setVisibility(View.VISIBLE);
        actionBtn.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Covers a cloud that was already ready when this screen connected: the handler is called
     * directly with a new event, so the same limit check and status path run. Otherwise the screen
     * stays waiting until an EventCloudReady arrives.
     */
    @Override
    protected void onConnected() {
        Log.i(tag, "onConnectedBackup");
        if (backupService.isCloudReady()) {
            Log.i(tag, "isCloudReady");
            onCloudReady(new EventCloudReady());
        } else {
            Log.i(tag, "cloud not ready");
        }
    }
}
