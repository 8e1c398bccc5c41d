/*
 * Shows one auto-refreshing MoPub banner inside an activity's ad container. loadAd makes sure the
 * MoPub SDK is initialized and then calls doLoadAd, which finds the container, replaces any banner
 * held from an earlier call and starts the load; the banner is then shown or hidden as loads
 * succeed or fail. The single view field links doLoadAd to onDestroy, which releases the banner
 * when the activity goes away.
 */
package com.ixravel.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.ixravel.R;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.util.Views;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class AdManager {
    private static final String MOPUB_AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";
    private MoPubView view;

    /**
     * SDK initialization is asynchronous, so on the first call the load waits for the listener's
     * callback; once the SDK reports itself initialized, later calls load straight away.
     */
    public void loadAd(final Activity activity) {
        if (!MoPub.isSdkInitialized()) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(MOPUB_AD_UNIT_ID)
                    .build();
            MoPub.initializeSdk(activity.getApplicationContext(), sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    doLoadAd(activity);
                }
            });
        } else {
            doLoadAd(activity);
        }
    }

    /**
     * On the first call the container comes from the stub's inflated layout; inflation takes the
     * stub out of the hierarchy, so later calls find null and look up R.id.ad directly. If neither
     * lookup finds a view, nothing is loaded.
     */
    private void doLoadAd(final Activity activity) {
        ViewStub stub = activity.findViewById(R.id.mobclix_stub);
        View ad;
        if (stub != null) {
            ad = stub.inflate().findViewById(R.id.ad);
        } else {
            ad = activity.findViewById(R.id.ad);
        }
        // The cast throws ClassCastException if the view with id ad is not a ViewGroup.
        ViewGroup adLayout = (ViewGroup) ad;
        if (adLayout != null) {
            // a banner of an earlier call gives way to the new one
            if (view != null) {
                Views.removeFromParent(view);
                view.destroy();
            }
            view = new MoPubView(activity);
            adLayout.addView(view);
            view.setAdUnitId(MOPUB_AD_UNIT_ID);
            // With autorefresh on, the banner requests new ads by itself after this first load.
            view.setAutorefreshEnabled(true);
            view.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(final MoPubView moPubView) {
                    // Visibility changes go through runOnUiThread, so they run on the UI thread
                    // whichever thread reports the result.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moPubView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onBannerFailed(final MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // GONE rather than INVISIBLE, so a failed banner takes no space in the
                            // layout.
                            moPubView.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onBannerClicked(MoPubView moPubView) {
                }

                @Override
                public void onBannerExpanded(MoPubView moPubView) {
                }

                @Override
                public void onBannerCollapsed(MoPubView moPubView) {
                }
            });
            view.loadAd();
        }
    }

    /**
     * Releases the current banner's resources; call this when the activity is destroyed.
     */
    public void onDestroy(Activity activity) {
        if (view != null) {
            view.destroy();
        }
    }
}
