/*
 * Runs a single subscription purchase for extra backup space through the in-app billing service.
 * onCreate creates a random payload and binds the service, and the connection callback starts the
 * purchase. The buy intent is fetched on a worker thread and launched with request code 1001.
 * onActivityResult parses the returned purchase JSON. Only a successful result for the
 * backup_space SKU raises the stored backup limit, clears the exceeded flag and finishes with
 * RESULT_OK; every other outcome, including Back, finishes with result 0.
 */
package com.ixravel.backup;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.ixravel.backup.client.PrefManager;
import com.ixravel.utils.RandomString;

import org.json.JSONObject;

public class GetBackupSubscription extends AppCompatActivity {

    /**
     * This is null until the connection callback runs and is reset to null on disconnect; start
     * and onDestroy both depend on it.
     */
    IInAppBillingService mService;
    public static final String SKU_BACKUP_SPACE = "backup_space";
    public static final String SKU_AD_FREE = "hideitpro_adfree";
    /**
     * A new random 32-character string is created in each onCreate and sent as the purchase
     * payload.
     */
    String payload = null;
    PrefManager prefs;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.i("BackupBilling", "Service connected");
            // start runs only after mService is assigned, since it calls the service right away.
            start();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PrefManager(this);
        // The payload is set before bindService so it already exists when the connection callback
        // triggers start.
        payload = new RandomString(32).nextString();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // If binding fails, no connection callback arrives, so no purchase starts and the activity
        // stays open until Back calls end(0).
        if (bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            Log.i("BackupBilling", "service bound");
        } else {
            Log.i("BackupBilling", "service failed to get bound");
        }
        Log.i("BackupBilling", "onCreate");

    }

    private void start() {
        // getBuyIntent is a call to the bound service, made on a separate thread rather than the
        // main thread.
        Thread startThread = new Thread() {
            @Override
            public void run() {

                try {
                    Log.i("BackupBilling", "service starting");
                    Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                            SKU_BACKUP_SPACE, "subs", payload);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Request code 1001 must match the check in onActivityResult for the result to
                    // be handled.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                            0, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        startThread.start();
    }

    @Override
    public void onDestroy() {
        // It unbinds only when a connection was made, since mService is non-null only after
        // onServiceConnected.
        if (mService != null) {
            unbindService(mServiceConn);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A missing intent, missing purchase data or bad JSON throws inside the try block, and
        // control then falls through to end(0).
        if (requestCode == 1001) {
            try {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // Both the activity result and the billing response code must indicate success
                // before the purchase is applied.
                if (resultCode == RESULT_OK && responseCode == 0) {
                    if (sku.equals(GetBackupSubscription.SKU_BACKUP_SPACE)) {
                        // Handle purchase: raise the limit to 64 GiB
                        prefs.setBackupSizeLimit(68719476736L);
                        prefs.setBackupLimitExceeded(false);
                        end(resultCode);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            end(0);

        }

    }

    /**
     * This sets the result the caller receives and closes the activity; every exit path in this
     * class goes through here.
     */
    public void end(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back cancels the purchase flow
        end(0);
    }
}
