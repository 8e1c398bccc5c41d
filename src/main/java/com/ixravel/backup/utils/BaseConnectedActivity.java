package com.ixravel.backup.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixravel.backup.client.BackupService2;
import com.ixravel.backup.client.BaseActivity2;

import org.greenrobot.eventbus.EventBus;

/**
 * A backup screen that works through BackupService2: while the screen is started, the service is
 * started and bound, and the screen takes its events. onConnected runs once the service is at
 * hand; events come only after that, so handlers can use backupService. Unless a backup or restore
 * is running, the service then scans the vault and the cloud again, for the screen.
 */
public abstract class BaseConnectedActivity extends BaseActivity2 {
    protected BackupService2 backupService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            backupService = ((BackupService2.BackupBinder) binder).getService();
            if (!EventBus.getDefault().isRegistered(BaseConnectedActivity.this))
                EventBus.getDefault().register(BaseConnectedActivity.this);
            onConnected();
            // the vault and the cloud may have changed since the service last looked
            if (!backupService.isBackupRunning() && !backupService.isRestoreRunning())
                backupService.initService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backupService = null;
        }
    };

    protected abstract void onConnected();

    @Override
    protected void onStart() {
        super.onStart();
        startService(BackupService2.getLaunchIntent(this));
        bindService(BackupService2.getLaunchIntent(this), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        unbindService(connection);
        backupService = null;
        super.onStop();
    }
}
