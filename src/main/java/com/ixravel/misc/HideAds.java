/*
 * Binds to the store's in-app billing service. Once connected, it either finds the ad-free item
 * among the owned purchases or starts the store's purchase flow for it. The purchase result comes
 * back to onActivityResult under REQUEST_BUY. A successful purchase, or an item already owned,
 * turns ads off through PrefManager, shows a confirmation and sets RESULT_OK for the caller. Any
 * failure along the way leaves the unavailable message on screen.
 */
package com.ixravel.misc;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.ixravel.R;
import com.ixravel.backup.GetBackupSubscription;
import com.ixravel.util.PrefManager;
import com.ixravel.utils.RandomString;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The remove-ads purchase. Once the store says the ad-free item is owned, or a purchase of it
 * ends well, ads are turned off for good. Otherwise the screen says the purchase can't be made.
 */
public class HideAds extends AppCompatActivity {
    /**
     * Identifies the purchase flow's result when it reaches onActivityResult.
     */
    private static final int REQUEST_BUY = 1001;
    private IInAppBillingService billing;
    private TextView message;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // buy needs billing, so it starts only from here, once the connection exists.
            billing = IInAppBillingService.Stub.asInterface(service);
            buy();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billing = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hide_ads);
        setTitle(R.string.remove_ads);
        message = findViewById(R.id.textView1);
        message.setText(R.string.please_wait);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService returns false, no connection follows and buy never runs, so the
        // unavailable message is shown at once.
        if (!bindService(bind, connection, Context.BIND_AUTO_CREATE))
            message.setText(R.string.remove_ads_unavailable);
    }

    private void buy() {
        try {
            ArrayList<String> owned = billing.getPurchases(3, getPackageName(), "inapp", null)
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            if (owned != null && owned.contains(GetBackupSubscription.SKU_AD_FREE)) {
                adsRemoved();
                return;
            }
            PendingIntent buyIntent = billing.getBuyIntent(3, getPackageName(), GetBackupSubscription.SKU_AD_FREE,
                    "inapp", new RandomString(32).nextString()).getParcelable("BUY_INTENT");
            if (buyIntent != null) {
                startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This line is reached when the item is not owned and no buy intent came back, or when any
        // call threw.
        message.setText(R.string.remove_ads_unavailable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_BUY)
            return;
        try {
            // All three conditions must hold: the flow returned RESULT_OK, RESPONSE_CODE is 0, and
            // the purchase data's productId is the ad-free item. Missing or unparsable data throws
            // and falls through to the unavailable message.
            if (resultCode == RESULT_OK && data.getIntExtra("RESPONSE_CODE", 0) == 0
                    && GetBackupSubscription.SKU_AD_FREE.equals(new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"))) {
                adsRemoved();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        message.setText(R.string.remove_ads_unavailable);
    }

    private void adsRemoved() {
        PrefManager.getInstance(this).showAds(false);
        message.setText(R.string.ads_removed);
        setResult(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        // billing is set only while connected, so unbinding happens only after a connection was
        // made.
        if (billing != null)
            unbindService(connection);
        super.onDestroy();
    }
}
