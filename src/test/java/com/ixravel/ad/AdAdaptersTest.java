/*
 * Robolectric tests that instantiate banner adapters by class name and call loadBanner through
 * reflection, as the ad SDK would. They then pump the main looper until the adapter reports a view
 * or an error. The web view adapter is pointed at a local HTTP server with one page and one empty
 * body. The other adapter is loaded once with an Activity and once with the Application.
 */
package com.ixravel.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixravel.util.Singletons;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Plays the ad SDK's part: it loads each banner adapter by its class with its extras. */
@RunWith(RobolectricTestRunner.class)
public class AdAdaptersTest {

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
    }

    /** What the SDK learns from an adapter. */
    static class Reported implements CustomEventBanner.CustomEventBannerListener {
        /**
         * volatile so a report made on another thread is seen by the polling loop in load.
         */
        volatile View banner;
        volatile MoPubErrorCode error;

        public void onBannerLoaded(View bannerView) {
            banner = bannerView;
        }

        public void onBannerFailed(MoPubErrorCode errorCode) {
            error = errorCode;
        }

        public void onBannerClicked() {
        }
    }

    private static Reported load(String adapter, android.content.Context context, Map<String, String> serverExtras) throws Exception {
        // Any adapter without an accessible no-argument constructor fails here.
        CustomEventBanner banner = (CustomEventBanner) Class.forName(adapter).getDeclaredConstructor().newInstance();
        Reported reported = new Reported();
        // the SDK calls it from its own package
        java.lang.reflect.Method loadBanner = CustomEventBanner.class.getDeclaredMethod("loadBanner", android.content.Context.class,
                CustomEventBanner.CustomEventBannerListener.class, Map.class, Map.class);
        // loadBanner is not public, so access is forced for the call.
        loadBanner.setAccessible(true);
        // The local extras map is empty; only the server extras carry the adapter's settings.
        loadBanner.invoke(banner, context, reported, new HashMap<String, Object>(), serverExtras);
        // Polls up to 250 times with 20 ms sleeps, about 5 s. Each pass idles the main looper so
        // posted callbacks run. On timeout both fields stay null and the assertions fail.
        for (int i = 0; i < 250 && reported.banner == null && reported.error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return reported;
    }

    @Test
    public void theWebViewBannerShowsThePageFromItsUrlOrReportsAFailure() throws Exception {
        // Port 0 picks a free loopback port, which base reads back below; backlog 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ad", exchange -> {
            byte[] body = "<p>house ad</p>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/empty", exchange -> {
            // A length of -1 sends no body, so the adapter gets an empty page and the test expects
            // INTERNAL_ERROR.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("url", base + "/ad");
            Reported shown = load("com.ixravel.ad.CustomWebViewBanner", RuntimeEnvironment.getApplication(), extras);
            assertTrue(shown.banner instanceof WebView);

            // The same map with url overwritten, so the second load fetches the empty endpoint.
            extras.put("url", base + "/empty");
            assertEquals(MoPubErrorCode.INTERNAL_ERROR, load("com.ixravel.ad.CustomWebViewBanner",
                    RuntimeEnvironment.getApplication(), extras).error);
        } finally {
            // Runs even when an assertion fails, so the port is released for later tests.
            server.stop(0);
        }
    }

    @Test
    public void theInMobiBannerLoadsInAnActivityAndNeedsOne() throws Exception {
        Map<String, String> extras = new HashMap<>();
        extras.put("accountid", "account");
        extras.put("placementId", "1234");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Reported shown = load("com.ixravel.ad.InMobiBannerCustomEvent", activity, extras);
        assertTrue(shown.banner instanceof FrameLayout);

        // With the Application in place of an Activity, the adapter reports a configuration error.
        assertEquals(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, load("com.ixravel.ad.InMobiBannerCustomEvent",
                RuntimeEnvironment.getApplication(), extras).error);
    }
}
