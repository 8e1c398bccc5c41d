/*
 * Runs a callback once a finger has stayed down on a view for a set number of milliseconds, and
 * cancels it if the finger lifts or the gesture is cancelled.
 */
package com.ixravel.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class LongPressListener implements View.OnTouchListener {

    int timeout;
    Runnable toRun;
    Handler handle;

    public LongPressListener(int timeout, Runnable toRun) {
        this.timeout = timeout;
        this.toRun = toRun;
        // The Handler binds to the looper of the thread that builds the listener, so toRun runs on
        // that thread, and building it on a thread without a looper throws.
        handle = new Handler();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Runs toRun once after timeout ms, unless ACTION_UP or ACTION_CANCEL stops it first.
                handle.postDelayed(toRun, timeout);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.removeCallbacks(toRun);
                break;
        }
        return true;
    }

}
