/*
 * Hosts the web app in a WebView with JavaScript on. Each creation asks for notification
 * permission on Android 13 and later and hands the scheduling of notice checks to NoticeWorker.
 * Both the launching intent and any intent delivered later to the running activity go through
 * open, which loads the intent's URI or falls back to the dashboard.
 */
package com.galrilia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the web app in a WebView and schedules the notice checks. */
public class MainActivity extends Activity {
    WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        open(getIntent());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Scheduling goes ahead without waiting for the answer to the permission request above.
        NoticeWorker.schedule(this);
    }

    // A tapped notice (SINGLE_TOP) opens its page here.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        Uri data = intent.getData();
        // With no data URI, as on a launcher start, the page is BASE + "/dashboard".
        web.loadUrl(data != null ? data.toString() : NoticeWorker.BASE + "/dashboard");
    }
}
