/*
 * Shows a web page full screen under the title "User Manual". Callers build the starting intent
 * with launchIntent, which stores the URL under the extra key "ap". onCreate reads that same key
 * and loads it into a WebView created in code rather than from a layout.
 */
package com.ixravel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {

    public static Intent launchIntent(Context con,String url) {
        Intent intent = new Intent(con, HelpActivity.class);
        intent.putExtra("ap", url);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("User Manual");
        WebView web = new WebView(this);
        web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        web.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        web.loadUrl(this.getIntent().getStringExtra("ap"));
        setContentView(web);
    }
}
