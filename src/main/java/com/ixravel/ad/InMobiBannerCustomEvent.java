/*
 * Serves a MoPub custom-event banner through the InMobi SDK. loadBanner finds an Activity, reads
 * the account and placement from the server extras, initializes the SDK once per process, sets a
 * location, and then builds and loads a 320x50 dp InMobiBanner. The result comes back through the
 * listener field, which wraps a loaded banner in a FrameLayout of the same size and passes it, or
 * a failure code, to the MoPub listener that loadBanner saved. The static flag is shared by all
 * instances; the other fields belong to a single load.
 */
package com.ixravel.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixravel.R;
import com.ixravel.utils.PermissionUtils;
import com.ixravel.utils.Utils;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiBannerCustomEvent extends CustomEventBanner {
    private InMobiBanner imbanner;
    /**
     * Static, so InMobiSdk.init runs at most once across all instances of this class.
     */
    private static boolean isAppInitialized;
    private JSONObject serverParams;
    private CustomEventBannerListener mBannerListener;
    /**
     * Defaults, replaced in loadBanner by values from the server extras when they can be read.
     */
    private String accountId = "YOUR_INMOBI_ACCOUNT_ID";
    private long placementId = 1431974112677791L;

    @Override
    protected void loadBanner(final Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        Log.v("InMobiBannerCustomEvent", "Reached native adapter");
        Activity activityRef = null;
        mBannerListener = customEventBannerListener;
        // An Activity context is used first, then an Activity stored under the activity key of
        // localExtras. Without either, the load fails with ADAPTER_CONFIGURATION_ERROR before any
        // SDK call.
        if (context != null && context instanceof Activity) {
            activityRef = (Activity) context;
        } else if (localExtras != null && localExtras.containsKey("activity")) {
            activityRef = (Activity) localExtras.get("activity");
        }
        if (activityRef == null) {
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Keys are read in order, so a missing accountid keeps both defaults, while a missing
        // placementId keeps the new account with the default placement. getLong parses the string
        // value, so "123" gives 123.
        try {
            serverParams = new JSONObject(serverExtras);
            accountId = serverParams.getString("accountid");
            placementId = serverParams.getLong("placementId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The flag is set after the try whatever its outcome, so later loads skip init.
        if (!isAppInitialized) {
            try {
                InMobiSdk.init(activityRef, accountId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isAppInitialized = true;
        }
        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        try {
            // With fine location granted, the network provider's last known fix is passed to the
            // SDK; any exception in this block, such as a SecurityException, falls back to the
            // fixed coordinates below.
            if (PermissionUtils.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                LocationManager lManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location loc = lManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                InMobiSdk.setLocation(loc);
            }
        } catch (Exception e) {
            // Fixed fallback location when the last known one can't be read
            Location loc = new Location("gps");
            loc.setLatitude(40.7128);
            loc.setLongitude(-74.0060);
            InMobiSdk.setLocation(loc);
        }
        imbanner = new InMobiBanner(activityRef, placementId);
        imbanner.setListener(listener);
        // With auto refresh and animation off, the banner changes only when load is called again.
        imbanner.setEnableAutoRefresh(false);
        imbanner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
        imbanner.setId(R.id.ad);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        Map<String, String> map = new HashMap<>();
        // Fixed extras are attached to the banner's request.
        map.put("tp", "c_mopub");
        map.put("tp-ver", "5.10.0");
        imbanner.setExtras(map);
        int width = (int) Utils.dipToPixels(context, 320f);
        int height = (int) Utils.dipToPixels(context, 50f);
        imbanner.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // load returns at once; the outcome arrives through the listener field.
        imbanner.load();
    }

    @Override
    protected void onInvalidate() {
    }

    /**
     * Declared after the methods but, like every field initializer, set when the instance is
     * constructed, so loadBanner already sees it.
     */
    private BannerAdEventListener listener = new BannerAdEventListener() {
        @Override
        public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
            super.onAdLoadSucceeded(inMobiBanner);
            Log.d("InMobiBannerCustomEvent", "InMobi banner ad loaded successfully.");
            // With no saved MoPub listener the result is dropped; a null banner is reported as
            // NETWORK_INVALID_STATE.
            if (mBannerListener != null) {
                if (inMobiBanner != null) {
                    Context context = inMobiBanner.getContext();
                    int width = (int) Utils.dipToPixels(context, 320f);
                    int height = (int) Utils.dipToPixels(context, 50f);
                    // The banner goes inside a 320x50 dp FrameLayout, and the wrapper, not the
                    // banner, is handed to MoPub.
                    FrameLayout frameLayout =  new FrameLayout(context);
                    frameLayout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                    frameLayout.addView(inMobiBanner);
                    mBannerListener.onBannerLoaded(frameLayout);
                } else {
                    mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
                }
            }
        }

        @Override
        public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
            // Every InMobi failure status maps to NETWORK_NO_FILL, so the specific reason does not
            // reach MoPub.
            mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }

        @Override
        public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            super.onAdClicked(inMobiBanner, map);
            // Clicks are forwarded to MoPub; the callbacks below only call the default
            // implementations.
            mBannerListener.onBannerClicked();
        }

        @Override
        public void onAdDisplayed(InMobiBanner inMobiBanner) {
            super.onAdDisplayed(inMobiBanner);
        }

        @Override
        public void onAdDismissed(InMobiBanner inMobiBanner) {
            super.onAdDismissed(inMobiBanner);
        }

        @Override
        public void onUserLeftApplication(InMobiBanner inMobiBanner) {
            super.onUserLeftApplication(inMobiBanner);
        }

        @Override
        public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            super.onRewardsUnlocked(inMobiBanner, map);
        }

        @Override
        public void onRequestPayloadCreated(byte[] bytes) {
            super.onRequestPayloadCreated(bytes);
        }

        @Override
        public void onRequestPayloadCreationFailed(InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
        }
    };
}
