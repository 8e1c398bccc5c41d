/*
 * Backs up local media to the app-data space of a Google Drive account and restores it, running as
 * an Android service that screens both start and bind. onStartCommand signs in, with the saved
 * account or silently, and builds a GoogleDriveSDK. initService then lists remote and local files
 * on the upload thread, checks the size limit, marks the cloud ready and uploads whatever is local
 * but not remote. Uploads and restores each run on their own single-thread executor, one file per
 * task. uploadQueue and downloadQueue hold the pending files, and their sizes feed the progress
 * events. Screens reach the service through BackupBinder and follow its state through EventBus
 * events.
 */
package com.ixravel.backup.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.ixravel.backup.events.EventBackupStarted;
import com.ixravel.backup.events.EventBackupUpdate;
import com.ixravel.backup.events.EventCloudBooting;
import com.ixravel.backup.events.EventCloudError;
import com.ixravel.backup.events.EventCloudReady;
import com.ixravel.backup.events.EventRemoteFileDeleted;
import com.ixravel.backup.events.EventRestoreUpdate;
import com.ixravel.backup.objects.LocalFile;
import com.ixravel.backup.objects.RemoteFile;
import com.ixravel.utils.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class BackupService2 extends Service {

    private static final String tag = "BackupService";

    private final IBinder mBinder = new BackupBinder();
    private PrefManager prefs;
    /**
     * Files handed to upload_exec whose tasks have not finished; its size is what isBackupRunning
     * reports, and the contains() check in startBackup keeps a file from being queued twice.
     */
    private ArrayList<LocalFile> uploadQueue = new ArrayList<>();
    /**
     * Files handed to download_exec for restoring; each task removes its own file when it ends,
     * whatever the outcome, so isRestoreRunning turns false after the last one.
     */
    private ArrayList<RemoteFile> downloadQueue = new ArrayList<>();
    /**
     * Latest remote listing: initService replaces it, uploads add to it, and deletions remove from
     * it.
     */
    private ArrayList<RemoteFile> ObjectsOnCloud = new ArrayList<>();
    /**
     * Local listing; every read and write of it goes under the service's monitor, which the
     * synchronized getters also hold.
     */
    private ArrayList<LocalFile> ObjectsOnDisk = new ArrayList<LocalFile>();
    /**
     * One thread, so initService and the upload tasks it queues run strictly in submission order;
     * stopBackup swaps in a fresh executor.
     */
    private ExecutorService upload_exec = Executors.newSingleThreadExecutor();
    /**
     * Runs restore downloads and startCleanup deletions, one at a time; stopRestore swaps in a
     * fresh executor.
     */
    private ExecutorService download_exec = Executors.newSingleThreadExecutor();

    /**
     * Reruns initialisation on a connectivity change only while signed in, the cloud is not ready
     * yet and a network is available.
     */
    BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (helper != null && !isReady && Utils.isNetworkAvailable(context)) {
                initService();
            }
        }
    };

    /**
     * Null until sign-in succeeds; public operations check it and do nothing, or post
     * EventCloudError, while it is null.
     */
    GoogleDriveSDK helper;
    /**
     * Billing binding, set and cleared by mServiceConn; newPurchasedBackupLimit returns -1 while
     * it is null.
     */
    IInAppBillingService mService;

    /**
     * Set by setCloudReady and never cleared here, so once one init succeeds the connectivity
     * receiver stops rerunning initService.
     */
    boolean isReady = false;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.i(tag, "Service connected");
        }
    };



    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, BackupService2.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Drops pending uploads before listing again, so files in newly excluded folders are not sent;
     * initService then queues the new difference.
     */
    public void updateExcludedFolders() {
        stopBackup();
        initService();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Binds to the Play Store billing service; if this throws it is only logged and mService
        // stays null, so limit checks keep the stored limit.
        try {
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefs = new PrefManager(this);

        // Unregistered in onDestroy.
        registerReceiver(connectivityChangeReceiver,
                new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Builds a Drive client limited to files this app creates (DRIVE_FILE scope) for the given
     * account and wraps it in a new helper.
     */
    void setupDriveService(GoogleSignInAccount account) {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Drive API Migration")
                        // The Drive server's address is a setting: the library's own by default.
                        .setRootUrl(System.getProperty("ixravel.drive.url", Drive.DEFAULT_ROOT_URL))
                        .build();

        helper = new GoogleDriveSDK(googleDriveService);

        // While either queue is non-empty no init is started from here.
        if (!isBackupRunning() && !isRestoreRunning()) {
            initService();
        }
    }

    /**
     * Tries a silent sign-in with Drive file and app-data scopes when no account is saved; on
     * failure it only flags in prefs that setup is needed and leaves helper null.
     */
    void loginUsingSavedAccount() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(BackupService2.this);
        if (account != null)
            setupDriveService(account);
        else
            GoogleSignIn.getClient(BackupService2.this,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope(DriveScopes.DRIVE_FILE), new Scope(DriveScopes.DRIVE_APPDATA))
                            .build()).silentSignIn()
                    .addOnSuccessListener(this::setupDriveService)
                    .addOnFailureListener(e -> prefs.needsSetup(true));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Signs in only while no helper exists, so repeated start commands do not rebuild the
        // client; START_STICKY asks the system to recreate the service if it is killed.
        if (helper == null) {
            loginUsingSavedAccount();
        }
        return START_STICKY;
    }

    /**
     * Posts EventCloudBooting at once, then does all listing on upload_exec, behind any uploads
     * already queued. Inside the task the order is remote listing, local listing, limit check,
     * ready event, then upload of the difference. Any exception posts EventCloudError and leaves
     * isReady as it was.
     */
    public void initService() {

        if (helper == null) {
            EventBus.getDefault().post(new EventCloudError(null));
            return;
        }

        EventBus.getDefault().post(new EventCloudBooting());

        upload_exec.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // The same exclusion list filters both listings, so excluded folders are
                    // neither uploaded nor offered for restore.
                    ArrayList<String> exclude = new ArrayList<>(Arrays.asList(prefs.getExcludedfoldersFromBackup()));
                    Log.i(tag, "initializing service");
                    ObjectsOnCloud = helper.getRemoteFiles(exclude);

                    if (ObjectsOnCloud == null) return;


                    ArrayList<LocalFile> onDisk = helper.getLocalFiles(new File(prefs.getVaultLoc()), exclude);
                    // A restore adds to this list from the download thread; the service's lock
                    // keeps the two apart.
                    synchronized (BackupService2.this) {
                        ObjectsOnDisk.clear();
                        ObjectsOnDisk = onDisk;
                    }

                    // When over the limit the cloud is still marked ready, but canStartCloudBackup
                    // below returns false, so no upload starts.
                    if (checkBackupLimitExceeded()) {
                        setBackupLimitExceeded(true);
                        Log.i(tag, "backup limit exceeded");
                    } else {
                        setBackupLimitExceeded(false);
                        prefs.setBackupLimitExceeded(false);
                    }

                    Log.i(tag, "cloud ready");
                    setCloudReady();

                    if (canStartCloudBackup()) {
                        ArrayList<LocalFile> filestoUpload;
                        synchronized (BackupService2.this) {
                            // Computed under the lock because a restore may be adding to
                            // ObjectsOnDisk at the same moment.
                            filestoUpload = getDiff(ObjectsOnDisk, ObjectsOnCloud);
                        }
                        if (filestoUpload.size() > 0) {
                            startBackup(filestoUpload);
                            // Recorded when uploads are queued, not when they finish, and only if
                            // at least one file was queued.
                            prefs.setLastRun(System.currentTimeMillis());
                        }
                    }

                } catch (Exception e) {
                    Log.i(tag, "got exception:" + e.getLocalizedMessage());
                    e.printStackTrace();
                    EventBus.getDefault().post(new EventCloudError(null));
                    return;
                }
            }
        });

    }

    /**
     * Remote files whose key has no local counterpart, computed under the lock.
     */
    public synchronized ArrayList<RemoteFile> getFilesThatNeedRestoring() {
        return getRemoteDiff(ObjectsOnCloud, ObjectsOnDisk);
    }

    /**
     * Re-enables downloads, which stopRestore turns off, then queues one task per file not already
     * queued. Each task records a file that already exists on disk as local without downloading
     * it. It then removes the file from the queue and posts the remaining count, remaining bytes
     * and average speed.
     */
    public void startRestore(ArrayList<RemoteFile> files) {
        if (helper != null) {
            helper.enableDownload();
            Log.i(tag, "starting restoration");

            for (RemoteFile file : files) {
                if (!downloadQueue.contains(file)) {
                    downloadQueue.add(file);

                    download_exec.execute(new Runnable() {
                        @Override
                        public void run() {

                            File dest = file.getLocalFile(prefs.getVaultLoc());
                            // Parent folders are made before the existence check, so the download
                            // has somewhere to write.
                            dest.getParentFile().mkdirs();

                            if (!dest.exists()) {
                                try {
                                    LocalFile lf = helper.download(prefs.getVaultLoc(), file);
                                    Log.i(tag, "downloading file");

                                    // download returns null when it was cancelled and throws
                                    // when it failed; such files are not recorded as local.
                                    if (lf != null) {
                                        synchronized (BackupService2.this) {
                                            ObjectsOnDisk.add(lf);
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                synchronized (BackupService2.this) {
                                    ObjectsOnDisk.add(new LocalFile(dest));
                                }
                            }

                            downloadQueue.remove(file);

                            long downloadsize = calcSize(downloadQueue);
                            long speed = helper.getDownloadSpeed();

                            EventBus.getDefault().post(new EventRestoreUpdate(downloadQueue.size(), downloadsize, speed));
                        }
                    });

                }
            }
        }
    }

    /**
     * Clears the queue, interrupts the running task and discards queued ones by replacing the
     * executor. Disabling the helper then makes a download in progress stop at its next read,
     * delete its partial file and return null.
     */
    public void stopRestore() {
        downloadQueue.clear();

        download_exec.shutdownNow();
        download_exec = Executors.newSingleThreadExecutor();

        if (helper != null)
            helper.disableDownloads();
    }

    /**
     * Deletes on the download thread, one file at a time; a file whose delete throws stays in
     * ObjectsOnCloud, gets no event, and the loop moves on.
     */
    public void startCleanup(ArrayList<RemoteFile> files) {
        download_exec.execute(new Runnable() {
            @Override
            public void run() {
                for (RemoteFile f : files) {
                    try {
                        helper.rm(f);
                        ObjectsOnCloud.remove(f);
                        EventBus.getDefault().post(new EventRemoteFileDeleted());
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * Re-enables uploads, announces the full list with EventBackupStarted, then queues one task
     * per file not already in uploadQueue. Each finished upload joins ObjectsOnCloud, so
     * isBackupCompleted sees it without a new listing.
     */
    public void startBackup(ArrayList<LocalFile> files) {
        if (helper != null) {
            helper.enableUploads();
            EventBus.getDefault().post(new EventBackupStarted(files));

            for (LocalFile f : files) {
                if (!uploadQueue.contains(f)) {
                    uploadQueue.add(f);

                    // If upload throws, the file leaves uploadQueue and the screens get an error,
                    // so the backup is not shown as running for it forever.
                    upload_exec.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RemoteFile uploaded = helper.upload(f);

                                // A null result means uploads were disabled by stopBackup; the
                                // file still leaves the queue below.
                                if (uploaded != null && !ObjectsOnCloud.contains(uploaded)) {
                                    ObjectsOnCloud.add(uploaded);
                                }

                                uploadQueue.remove(f);

                                long uploadsize = calcLocalSize(uploadQueue);
                                EventBus.getDefault().post(new EventBackupUpdate(uploadQueue.size(), uploadsize, helper.getUploadSpeed()));
                            } catch (IOException e) {
                                e.printStackTrace();
                                uploadQueue.remove(f);
                                EventBus.getDefault().post(new EventCloudError(e));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The helper checks the disabled flag only before an upload starts, so a request already in
     * flight still completes.
     */
    public void stopBackup() {
        uploadQueue.clear();
        upload_exec.shutdownNow();
        upload_exec = Executors.newSingleThreadExecutor();
        if (helper != null)
            helper.disableUploads();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<RemoteFile> getDownloadQueue() {
        return downloadQueue;
    }

    public long calcSize(ArrayList<RemoteFile> files) {
        long sz = 0;
        // Sums over a copy, so the loop does not walk the live list while a worker thread removes
        // from it.
        for (RemoteFile f : new ArrayList<>(files))
            sz += f.getFilesize();

        return sz;
    }

    public long calcLocalSize(ArrayList<LocalFile> files) {
        long sz = 0;
        for (LocalFile f : new ArrayList<>(files))
            sz += f.getFilesize();

        return sz;
    }

    public boolean isBackupLimitExceeded() {
        return prefs.isBackupLimitExceeded();
    }

    void setBackupLimitExceeded(boolean val) {
        prefs.setBackupLimitExceeded(val);
    }

    /**
     * Checks in order: backup turned off, stored limit flag, then the Wi-Fi-only setting. With
     * Wi-Fi-only on and mobile data active, it returns false.
     */
    boolean canStartCloudBackup() {
        if (prefs.isBackupDisabled())
            return false;

        if (prefs.isBackupLimitExceeded())
            return false;

        if (prefs.backupOnWifiOnly()) {
            return isOnWifi();
        } else {
            return true;
        }
    }

    /**
     * True only for a connected active network of Wi-Fi type; no active network gives false.
     */
    boolean isOnWifi() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = connManager.getActiveNetworkInfo();

        return (network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Sum of reported remote file sizes in the current listing.
     */
    long getCloudSize() {
        return calcSize(ObjectsOnCloud);
    }

    // Limits in bytes: 64 GiB, 600 MiB, 200 MiB; -1 when billing is not connected.
    long newPurchasedBackupLimit() throws RemoteException {
        // Reads subscription purchases. backup_space gives the largest limit. Any other owned
        // subscription gives the middle limit only for the second known SKU or when prefs say ads
        // are off. No subscriptions or a non-zero response code gives the base limit.
        if (mService != null) {
            Log.i(tag, "mservice is not null");
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                Log.i(tag, "owned:" + ownedSkus);
                if (ownedSkus != null && ownedSkus.size() > 0) {
                    if (ownedSkus.contains("backup_space"))
                        return (68719476736L);
                    else if (ownedSkus.contains("hideitpro_adfree")) {
                        return (629145600);
                    } else if (!prefs.showAds()) {
                        return (629145600);
                    } else {
                        return 209715200;
                    }
                } else {
                    return 209715200;
                }
            } else {
                return 209715200;
            }
        } else return -1;
    }

    /**
     * Asks billing only once the cloud holds more than the base 200 MiB, and overwrites the stored
     * limit only when billing returns a positive value. With 300 MiB in the cloud and a
     * backup_space subscription, 64 GiB is stored and the result is false. With no billing
     * connection (-1) the earlier stored limit decides.
     */
    boolean checkBackupLimitExceeded() {

        long cloudBackupSize = getCloudSize();

        if (cloudBackupSize > (long) 209715200) {
            //Get inapp purchases and check if user has upgraded his plan.
            try {
                long newLimit = newPurchasedBackupLimit();
                Log.i(tag, "new limit:" + newLimit);
                if (newLimit > 0) {
                    prefs.setBackupSizeLimit(newLimit);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return cloudBackupSize > prefs.backupSizeLimit();
    }

    /**
     * True when every remote key has a local file.
     */
    public synchronized boolean isRestoreComplete() {
        ArrayList<RemoteFile> filestoDownload = getRemoteDiff(ObjectsOnCloud, ObjectsOnDisk);
        return (filestoDownload != null && filestoDownload.size() == 0);
    }

    public boolean isRestoreRunning() {
        return downloadQueue.size() > 0;
    }

    public boolean isBackupRunning() {
        return uploadQueue.size() > 0;
    }

    public boolean isCloudReady() {
        return isReady;
    }

    /**
     * Posted sticky, so screens that subscribe later still receive the ready event.
     */
    void setCloudReady() {
        isReady = true;
        EventBus.getDefault().postSticky(new EventCloudReady());
    }

    /**
     * Keys remote files by getKey, then removes each local key; what remains are remote files
     * without a local copy. Duplicate remote keys collapse to the last one, and null local entries
     * or keys are skipped. Remote {A,B,C} with local {B} gives A and C in HashMap order, not list
     * order.
     */
    public ArrayList<RemoteFile> getRemoteDiff(ArrayList<RemoteFile> remoteFiles, ArrayList<LocalFile> localFiles) {
        HashMap<String, RemoteFile> map = new HashMap<>();
        for (RemoteFile of : remoteFiles) {
            map.put(of.getKey(), of);
        }

        for (LocalFile cf : localFiles) {
            if (cf == null || cf.getKey() == null) {
                Log.i(tag, "local record is null");
                continue;
            }

            map.remove(cf.getKey());
        }
        ArrayList<RemoteFile> difference = new ArrayList<>(map.size());
        for (Map.Entry<String, RemoteFile> entry : map.entrySet()) {
            difference.add(entry.getValue());
        }

        return difference;
    }

    /**
     * Mirror of getRemoteDiff: local files whose key is absent remotely, in HashMap order. Unlike
     * there, local entries are not null-checked.
     */
    public ArrayList<LocalFile> getDiff(ArrayList<LocalFile> localfiles, ArrayList<RemoteFile> onlinefiles) {
        HashMap<String, LocalFile> map = new HashMap<>();
        for (LocalFile of : localfiles) {
            map.put(of.getKey(), of);
        }

        for (RemoteFile cf : onlinefiles) {
            map.remove(cf.getKey());
        }
        ArrayList<LocalFile> difference = new ArrayList<>(map.size());
        for (HashMap.Entry<String, LocalFile> entry : map.entrySet()) {
            difference.add(entry.getValue());
        }

        return difference;
    }

    public ArrayList<RemoteFile> getObjectsOnCloud() {
        return new ArrayList<>(ObjectsOnCloud);
    }

    /**
     * A copy taken under the lock, so callers can iterate it freely.
     */
    public synchronized ArrayList<LocalFile> getObjectsOnDisk() {
        return new ArrayList<>(ObjectsOnDisk);
    }

    /**
     * Returned by onBind; bound clients in the same process use getService to call the service
     * directly.
     */
    public class BackupBinder extends Binder {
        public BackupService2 getService() {
            return BackupService2.this;
        }
    }

    /**
     * shutdown, unlike the shutdownNow in stopBackup and stopRestore, lets tasks already submitted
     * run to their end.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) unbindService(mServiceConn);
        downloadQueue.clear();
        uploadQueue.clear();
        download_exec.shutdown();
        upload_exec.shutdown();
        if (ObjectsOnCloud != null)
            ObjectsOnCloud.clear();
        if (ObjectsOnDisk != null)
            ObjectsOnDisk.clear();
        unregisterReceiver(connectivityChangeReceiver);
    }

    /**
     * True when every local key has a remote counterpart.
     */
    public synchronized boolean isBackupCompleted() {
        return getDiff(ObjectsOnDisk, ObjectsOnCloud).size() == 0;
    }

    /**
     * Returns false without a request when not signed in; a failed delete throws from rm and
     * leaves the listing unchanged.
     */
    public boolean deleteObject(RemoteFile object) throws IOException {
        if (helper != null && helper.rm(object)) {
            ObjectsOnCloud.remove(object);
            return true;
        } else
            return false;
    }
}
