// Stand-in for the MoPub ad SDK (ad service, not rebuilt): every load shows a plain placeholder
// banner, a grey strip with the word "Ad", and reports it loaded.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener listener;
    private Map<String, Object> localExtras;

    public MoPubView(Context context) {
        super(context);
    }

    /**
     * Ignored here, though MoPub's view needs the ad unit to request an ad.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras;
    }

    public Map<String, Object> getLocalExtras() {
        return localExtras;
    }

    /**
     * Makes no ad request: it shows a 50 dp placeholder and reports success before returning,
     * unlike MoPub's network load.
     */
    public void loadAd() {
        removeAllViews();
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * getResources().getDisplayMetrics().density)));
        if (listener != null) listener.onBannerLoaded(this);
    }

    public void forceRefresh() {
        loadAd();
    }

    public void destroy() {
        removeAllViews();
        listener = null;
    }
}
