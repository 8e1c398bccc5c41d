/*
 * Base activity that ends the app's task when the screen turns off or the device is shaken, each
 * only when its preference is on. It also offers shared helpers for snackbar messages, tooltips,
 * action-bar text and scale-up activity launches. onCreate sets prefs and r before calling up the
 * chain, and starts the screen-off receiver and shake detector that onDestroy releases.
 */
package com.ixravel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.ixravel.R;
import com.ixravel.utils.ShakeDetector;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;

import it.sephiroth.android.library.tooltip.Tooltip;

public class BaseLogoutActivity extends BaseAdActivityOld {
    /**
     * The screen-off broadcast reaches only receivers registered in code, hence this filter and
     * registerReceiver in onCreate.
     */
    private static final IntentFilter logoutFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    static {
        // Runs once when the class loads, so vector drawables from resources can be used in compat
        // widgets on older releases.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    public PrefManager prefs;
    public Resources r;
    private ShakeDetector shakeDetector;
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // finishAndRemoveTask needs API 21; with this strict check, API 21 itself also takes
            // the finishAffinity path, which finishes this activity and those below it with the
            // same affinity.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                finishAndRemoveTask();
            else finishAffinity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so they are ready for the chain above and for onDestroy.
        prefs = PrefManager.getInstance(this);
        r = getResources();
        super.onCreate(savedInstanceState);
        if (prefs.lockOnScreenOff())
            registerReceiver(logoutReceiver, logoutFilter);

        if (prefs.shakeToLogout()) {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            shakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
                @Override
                public void hearShake() {
                    // An exception while finishing is reported to Crashlytics instead of escaping
                    // the sensor callback.
                    try {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                            finishAndRemoveTask();
                        else finishAffinity();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            });
            // Listens until onDestroy calls stop.
            shakeDetector.start(sensorManager);
        }
    }

    /**
     * Despite the name, this and the other show helpers use a short Snackbar on the content view;
     * only showOldToast uses a real Toast.
     */
    public void showToast(String message) {
        View v = findViewById(android.R.id.content);
        Snackbar.make(v, message, Snackbar.LENGTH_SHORT).show();
    }

    protected void showTooltip(View v, int message) {
        showTooltip(v, getString(message));
    }
    
    /**
     * The SDK check comes first, so isPowerSaveMode is never called where it does not exist.
     */
    private boolean isPowerSaveMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ((PowerManager) getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    protected void showTooltip(View v, String message) {
        // Clearing all tooltips first keeps at most one on screen; the id 101 passed to the
        // builder is the one hideTooltip removes.
        Tooltip.removeAll(this);
        Tooltip.make(this,
                new Tooltip.Builder(101)
                        .anchor(v, Tooltip.Gravity.BOTTOM)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_NONE, 0)
                        .activateDelay(0)
                        .maxWidth(r, R.dimen.tooltip_maxwidth)
                        .withStyleId(R.style.tooltipDarkStyle)
                        .showDelay(0)
                        .withCustomView(R.layout.tooltip_textview, false)
                        .text(message)
                        .withArrow(true)
                        .withOverlay(true)
                        .floatingAnimation(isPowerSaveMode() ? null : Tooltip.AnimationBuilder.SLOW)
                        .build()
        ).show();
    }

    protected void hideTooltip() {
        Tooltip.remove(this, 101);
    }

    public void showError(String message) {
        View v = findViewById(android.R.id.content);
        Snackbar.make(v, message, Snackbar.LENGTH_SHORT).show();
    }
    public void showSuccess(String message) {
        View v = findViewById(android.R.id.content);
        Snackbar.make(v, message, Snackbar.LENGTH_SHORT).show();
    }
    public void showSuccess(int msg) {
        View v = findViewById(android.R.id.content);
        Snackbar.make(v, msg, Snackbar.LENGTH_SHORT).show();
    }

    public void showToast(int msg) {
        View v = findViewById(android.R.id.content);
        Snackbar.make(v, msg, Snackbar.LENGTH_SHORT).show();
    }

    public void showError(int msg) {
        View v = findViewById(android.R.id.content);
        Snackbar.make(v, msg, Snackbar.LENGTH_SHORT).show();
    }

    public void showOldToast(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button acts like back, and the item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the sensor listening that start began in onCreate.
        if (shakeDetector != null) shakeDetector.stop();
        try {
            // The preference is read again here; unregistering a receiver that was never
            // registered throws IllegalArgumentException, which this catch absorbs.
            if (prefs.lockOnScreenOff())
                unregisterReceiver(logoutReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sends the title to the support action bar; when the activity has none,
        // getSupportActionBar returns null and this throws.
        getSupportActionBar().setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        getSupportActionBar().setSubtitle(subtitle);
    }

    public void setIcon(int icon) {
        getSupportActionBar().setIcon(icon);
    }

    public void startActivity(Class cls) {
        startActivity(new Intent(this, cls));
    }

    public void overridePendingTransition() {
        // The same animation is used for both the entering and the leaving activity.
        overridePendingTransition(R.anim.activity_open, R.anim.activity_open);
    }

    public void startActivityForResult(Intent intent, int requestCode, View view) {
            // The new activity scales up from a rectangle given by the view's position and size.
            Bundle bundle = ActivityOptionsCompat.makeScaleUpAnimation(view,
                    (int) ViewCompat.getX(view), (int)  ViewCompat.getY(view), view.getWidth(), view.getHeight()).toBundle();
            ActivityCompat.startActivityForResult(this, intent, requestCode, bundle);
    }


    public void startActivity(Intent intent, View view) {
            Bundle bundle = ActivityOptionsCompat.makeScaleUpAnimation(view,
                    (int) ViewCompat.getX(view), (int)  ViewCompat.getY(view), view.getWidth(), view.getHeight()).toBundle();
            ActivityCompat.startActivity(this, intent, bundle);
    }

    public void startActivity(Class cls, View view) {
        startActivity(new Intent(this, cls), view);
    }

    protected void setBackButton() {
        try {
            // The catch covers activities whose support action bar is null.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {}
    }
}
