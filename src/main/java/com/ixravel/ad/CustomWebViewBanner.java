/*
 * Serves a MoPub custom-event banner by fetching an HTML page from the url server extra and
 * showing it in a 320x50 dp WebView. loadBanner fetches on a background thread, hands the result
 * to setBanner on the main thread, and reports success or failure to the saved listener.
 * onInvalidate detaches the view that setBanner made.
 */
package com.ixravel.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixravel.utils.HttpUtils;
import com.ixravel.utils.Utils;
import com.mopub.common.util.Views;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class CustomWebViewBanner extends CustomEventBanner {
    private WebView mAdView;
    private CustomEventBannerListener mBannerListener;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener bannerListener, Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        mBannerListener = bannerListener;
        // The page is fetched on a separate thread, and the WebView is made on the main thread,
        // the only one that may make it. An unusable page or any exception ends in
        // INTERNAL_ERROR; success returns before that line.
        new Thread() {
            @Override
            public void run() {
                String page = null;
                try {
                    // A failed fetch leaves page null, which setBanner rejects like an empty page.
                    page = HttpUtils.getStaticPage(serverExtras.get("url"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String html = page;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (setBanner(html, context)) {
                            mBannerListener.onBannerLoaded(mAdView);
                            return;
                        }
                        mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                    }
                });
            }
        }.start();
    }

    private boolean setBanner(String html, Context context) {
        // Null pages and pages of two characters or fewer count as unusable, and setBanner returns
        // false without creating a view.
        if (html != null && html.length() > 2) {
            mAdView = new WebView(context);
            mAdView.loadData(html, "text/html", "utf-8");
            // The layout params and the minimum size are all set to the same 320x50 dp box,
            // converted to pixels by Utils.dipToPixels.
            int width = (int) Utils.dipToPixels(context, 320f);
            int height = (int) Utils.dipToPixels(context, 50f);
            mAdView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            mAdView.setMinimumWidth(width);
            mAdView.setMinimumHeight(height);
            return true;
        }
        return false;
    }

    @Override
    protected void onInvalidate() {
        if (mAdView != null) {
            Views.removeFromParent(mAdView);
            // Clearing the field after detaching leaves this object with no reference to the
            // WebView.
            mAdView = null;
        }
    }
}
