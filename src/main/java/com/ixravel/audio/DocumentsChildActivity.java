/*
 * Adds no behaviour of its own; onCreate only defers to ActivityLogout.
 */
package com.ixravel.audio;

import android.os.Bundle;

import com.ixravel.util.ActivityLogout;

public class DocumentsChildActivity extends ActivityLogout {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
