/*
 * Hosts one banner ad shared by every instance through static fields, moving it into each screen's
 * ad container instead of building a new one. onCreate builds and loads the banner once when ads
 * are enabled and starts a timer that refreshes it. onResume, after a short delay, finds the
 * container and attaches the banner. onDestroy counts instances down and tears the banner and
 * timer down when none remain or when the creating screen goes.
 */
package com.ixravel.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatActivity;

import com.ixravel.R;
import com.mopub.common.util.Views;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Timer;
import java.util.TimerTask;

public class BaseAdActivity extends AppCompatActivity {
    /**
     * Static, so it outlives a single screen and is reparented by addToGroup on each resume.
     */
    private static MoPubView moPubView;
    /**
     * At most one timer runs; startRefreshing cancels any previous one and stopTimerTask nulls it.
     */
    private static Timer timer = null;
    /**
     * Read by the refresh task: true after a successful load and right after setup, false after a
     * failure.
     */
    public static boolean isAdLoaded = true;
    private Handler handler;
    /**
     * Number of live instances: each onCreate adds one and each onDestroy takes one away.
     */
    private static int counter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Bound to the main looper so listener callbacks and the timer thread can touch views
        // safely.
        handler = new Handler(Looper.getMainLooper());
        counter++;
        try {
            Log.i("MoPub", "onCreate:" + counter);
            if (PrefManager.getInstance(this).showAds()) {
                // Only the first screen to show ads builds the banner; later ones reuse it and
                // start no new timer.
                if (moPubView == null) {
                    moPubView = new MoPubView(this);
                    moPubView.setAdUnitId("YOUR_AD_UNIT_ID"); // Enter the Ad Unit ID

                    moPubView.setFocusable(true);
                    moPubView.setClickable(true);
                    moPubView.setFocusableInTouchMode(true);
                    moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                        @Override
                        public void onBannerLoaded(final MoPubView banner) {
                            isAdLoaded = true;
                            handler.post(new Runnable() { // Switch to Main Thread
                                @Override
                                public void run() {
                                    Log.i("MoPub", "setting banner visibility visible");
                                    banner.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onBannerFailed(final MoPubView banner, MoPubErrorCode code) {
                            Log.i("MoPub", "banner failed to load");
                            isAdLoaded = false;
                            handler.post(new Runnable() {  // Switch to Main Thread
                                @Override
                                public void run() {
                                    Log.i("MoPub", "setting banner visibility gone");
                                    banner.setVisibility(View.GONE);
                                }
                            });
                            Log.i("MoPubError", code.toString());
                        }

                        @Override
                        public void onBannerClicked(MoPubView banner) {

                        }

                        @Override
                        public void onBannerExpanded(MoPubView banner) {

                        }


                        @Override
                        public void onBannerCollapsed(MoPubView banner) {

                        }
                    });
                    // Autorefresh is off because the timer below drives every refresh.
                    moPubView.setAutorefreshEnabled(false);

                    try {
                        moPubView.loadAd();
                    } catch (Exception e) {

                    }
                    // With secs = 30, the first refresh comes after 30000 ms and then every 30000
                    // ms.
                    startRefreshing(30); // 30 seconds
                    // Set before any load result arrives, so until a failure is reported the timer
                    // treats the banner as loaded.
                    isAdLoaded = true;
                }
            }
        } catch (Exception ignore) {

        }
    }

    private void startRefreshing(final int secs) {
        if (timer != null)
            timer.cancel();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the check and forceRefresh are
                // posted to the main thread.
                handler.post(new Runnable() {  // Switch to Main Thread
                    @Override
                    public void run() {
                        // The banner was destroyed by removeAds, so the timer cancels itself.
                        if (moPubView == null) {
                            stopTimerTask();
                        } else {
                            // skip the refresh while a loaded banner is not on screen
                            if (!moPubView.isShown()) {
                                // A failed banner is set GONE, so isShown is false for it; because
                                // isAdLoaded is then false, it is still refreshed and can recover.
                                if (isAdLoaded) {
                                    Log.i("MoPub", "Not refresing:" + moPubView.isShown() + ":" + isAdLoaded);
                                    return;
                                }
                            }
                            Log.i("MoPub", "Refreshing");
                            moPubView.forceRefresh(); // Refresh banner
                        }
                    }
                });
            }
        };
        timer = new Timer();
        // Seconds are converted to milliseconds for both the first delay and the period.
        timer.scheduleAtFixedRate(timerTask, secs * 1000, secs * 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PrefManager.getInstance(this).showAds()) {
            // The container lookup runs 700 ms after resume, on the main thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View adView;
                    ViewStub stub = findViewById(R.id.mobclix_stub);
                    // Inflating replaces the stub in the hierarchy, so on later resumes
                    // findViewById returns null for the stub and the else branch finds the
                    // inflated ad view.
                    if (stub != null) {
                        Log.i("MoPub", "stub is not null");
                        adView = stub.inflate().findViewById(R.id.ad);
                    } else {
                        Log.i("MoPub", "stub is null");
                        adView = findViewById(R.id.ad);
                    }
                    Log.i("MoPub", "view:" + adView);
                    if (adView != null)
                        addToGroup((ViewGroup) adView);
                }
            }, 700L);
        } else {
            // With ads turned off, the shared banner and timer are torn down for all screens.
            removeAds();
        }
    }

    private void addToGroup(ViewGroup view) {
        if (view != null && moPubView != null) {
            // A view may have only one parent, so the banner is detached from the previous
            // screen's container before it is added here.
            Views.removeFromParent(moPubView);
            view.addView(moPubView);
        }
    }

    private void removeAds() {
        // Nulling the banner makes the next onCreate build a fresh one, and makes any
        // still-running refresh task stop itself.
        stopTimerTask();
        if (moPubView != null) {
            Views.removeFromParent(moPubView);
            moPubView.destroy();
            moPubView = null;
        } else {
            Log.i("MoPub", "MoPub View is null");
        }
    }

    @Override
    public void onDestroy() {
        // This mirrors the increment in onCreate. At zero no instance remains, so the shared
        // banner is destroyed. So it is when the screen that made it goes: the banner, its
        // listener and its timer hold that screen, and the next onCreate makes a new one.
        counter--;
        Log.i("MoPub", "onDestroy:" + counter);
        if (counter == 0 || (moPubView != null && moPubView.getContext() == this)) {
            Log.i("MoPub", "destroyed");
            removeAds();
        }

        super.onDestroy();
    }

    private void stopTimerTask() {
        // stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
