/*
 * Application that, when PrefManager's showAds is on at startup, runs one shared MoPub banner
 * across all activities. Lifecycle callbacks count created activities, record the latest as the
 * banner's "activity" local extra, start a 15-second refresh timer, and on resume place the banner
 * in the activity's ad frame after half a second. When the count drops back to zero the timer
 * stops, MediaDatabase is closed and the banner is destroyed. It also enables AppCompat vector
 * resources and clears MemCache on low memory.
 */
package com.ixravel.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.ixravel.R;
import com.ixravel.utils.MemCache;
import com.mopub.common.util.Views;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyAdApplication extends MultiDexApplication {
    /**
     * The shared banner; null until the first onActivityCreated with ads on, and again after
     * teardown or removeAds.
     */
    MoPubView moPubView;
    /**
     * Non-null while refreshes are scheduled; startRefreshing uses it to avoid a second timer.
     */
    Timer timer;
    /**
     * Main-looper handler, created only when ads are on, which is also the only case in which the
     * callbacks that use it are registered.
     */
    Handler handler;
    /**
     * Set true after loadAd and by onBannerLoaded, false by onBannerFailed; while false, each
     * timer tick forces a refresh even if the banner is not shown.
     */
    boolean isAdLoaded;

    static {
        // Runs once when the class loads, before onCreate, so every activity can inflate vector
        // drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Ads are decided once here; when off, no callbacks are registered and handler stays null.
        if (PrefManager.getInstance(this).showAds()) {
            handler = new Handler(Looper.getMainLooper());
            registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }

    /**
     * Counts activities created with ads on, minus those destroyed while a banner exists; reaching
     * zero triggers teardown.
     */
    int activityCount = 0;

    Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {

        // If ads have been switched off since startup, tears ads down; otherwise after 500 ms on
        // the main thread it finds the ad frame and adds the banner only if the frame is empty.
        public void onActivityResumed(final Activity activity) {
            //set ad here
            if (!PrefManager.getInstance(activity).showAds())
                removeAds();
            else {
                //load ad from here
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup adFrame = getAdFrame(activity);
                        if (adFrame != null)
                            addToGroup(adFrame);
                    }
                }, 500);
            }
        }

        // Makes sure the banner exists, points its "activity" local extra at this activity,
        // replacing the previous one, and requests refreshing every 15 seconds.
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (PrefManager.getInstance(getApplicationContext()).showAds()) {
                activityCount++;
                setMopubView();
                HashMap<String, Object> localExtras = new HashMap<>();
                localExtras.put("activity", activity);
                moPubView.setLocalExtras(localExtras);
                Log.i("MoPub", "set as local extra");
                startRefreshing(15);
            }
        }

        public void onActivityDestroyed(Activity activity) {
            if (moPubView == null)
                return;
            // Extras are cleared only if they still name this activity, so destroying an older
            // activity keeps the newer one's reference.
            Map<String, Object> localExtras = moPubView.getLocalExtras();
            if (localExtras != null) {
                if (localExtras.containsKey("activity"))
                    if (localExtras.get("activity").equals(activity))
                        moPubView.setLocalExtras(null);
            }

            // Emptying the frame detaches the shared banner from this activity's views.
            ViewGroup adFrame = getAdFrame(activity);
            if (adFrame != null)
                adFrame.removeAllViews();

            activityCount--;
            // Last counted activity gone: stop refreshing, close MediaDatabase and release the
            // banner so the next created activity builds a fresh one.
            if (activityCount == 0) {
                stopTimerTask();
                MediaDatabase.closeDatabase();
                Views.removeFromParent(moPubView);
                moPubView.setLocalExtras(null);
                moPubView.destroy();
                moPubView = null;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }
    };

    /**
     * Returns the existing banner, or builds one with SDK autorefresh off and a listener that
     * toggles visibility, then starts the first load.
     */
    public MoPubView setMopubView() {
        if (moPubView != null) {
            return moPubView;
        }
        moPubView = new MoPubView(this);
        moPubView.setAdUnitId("YOUR_AD_UNIT_ID");
        moPubView.setFocusable(true);
        moPubView.setClickable(true);
        moPubView.setFocusableInTouchMode(true);
        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(final MoPubView banner) {
                isAdLoaded = true;
                // Visibility changes are posted through handler so they run on the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("MoPub", "setting banner visibility visible");
                        banner.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onBannerFailed(final MoPubView banner, MoPubErrorCode errorCode) {
                Log.i("MoPub", "banner failed to load");
                isAdLoaded = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("MoPub", "setting banner visibility gone");
                        banner.setVisibility(View.GONE);
                    }
                });
                Log.i("MoPubError", errorCode.toString());
            }

            @Override
            public void onBannerClicked(MoPubView mPubView) {
            }

            @Override
            public void onBannerExpanded(MoPubView mPubView) {
            }

            @Override
            public void onBannerCollapsed(MoPubView mPubView) {
            }
        });
        // Refreshes are driven by the timer in startRefreshing, which calls forceRefresh.
        moPubView.setAutorefreshEnabled(false);
        moPubView.loadAd();
        // Marked loaded before any callback, so until a failure arrives the timer refreshes only
        // while the banner is shown.
        isAdLoaded = true;
        return moPubView;
    }

    /**
     * Stops the timer and, if a banner exists, destroys it and unregisters the callbacks so ads
     * stay off for the rest of the process; with no banner the callbacks remain registered.
     */
    public void removeAds() {
        stopTimerTask();
        if (moPubView != null) {
            moPubView.destroy();
            Views.removeFromParent(moPubView);
            moPubView = null;
            unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }

    /**
     * Inflating the ViewStub replaces it in the layout, so later lookups fall through to R.id.ad
     * directly; returns null when neither view exists.
     */
    ViewGroup getAdFrame(Activity activity) {
        ViewStub stub = activity.findViewById(R.id.mobclix_stub);
        View view = null;
        if (stub != null)
            view = stub.inflate().findViewById(R.id.ad);
        else
            view = activity.findViewById(R.id.ad);

        return (ViewGroup) view;
    }

    private void addToGroup(ViewGroup adFrame) {
        if (adFrame != null && moPubView != null) {
            //if no ad set yet
            if (adFrame.getChildCount() == 0) {
                // The banner is detached from any previous frame first, since a view can have only
                // one parent.
                Views.removeFromParent(moPubView);
                adFrame.addView(moPubView);
            }
        }
    }

    /**
     * Each tick posts to the main thread and refreshes when the banner is on screen or the last
     * load failed, stopping itself once the banner is gone. With 15, the first tick comes after
     * 15000 ms and then repeats every 15000 ms.
     */
    private void startRefreshing(final int intervalInSecs) {
        if (timer != null) {
            return;
        }
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (moPubView == null) {
                                    stopTimerTask();
                                } else {
                                    if (moPubView.isShown() || !isAdLoaded)
                                        moPubView.forceRefresh();
                                }
                            }
                        }
                );
            }
        };

        timer = new Timer();
        long delay = intervalInSecs * 1000;
        long interval = intervalInSecs * 1000;
        timer.scheduleAtFixedRate(task, delay, interval);
    }

    /**
     * Cancelling and clearing timer lets a later startRefreshing schedule a new one.
     */
    private void stopTimerTask() {
        Log.i("MoPub", "timer task stopped");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops all MemCache entries to give memory back when the system runs low.
        MemCache.clear();
    }
}
