/*
 * Receives a share, passes its intent to the background hide service, and closes at once without
 * showing a screen.
 */
package com.ixravel.misc;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class QuickHideActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("QuickHide","quickhide");
        startService(QuickHideService.getLaunchIntent(this,getIntent()));
        finish();
    }


}
