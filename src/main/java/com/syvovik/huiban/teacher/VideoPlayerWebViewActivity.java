/*
 * Screen that loads the video_url extra into a WebView with JavaScript on and autoplay allowed,
 * and destroys the WebView when the activity is destroyed.
 */
package com.syvovik.huiban.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Plays the video at the URL of the "video_url" extra in a WebView.
 */
public class VideoPlayerWebViewActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Without this, media would wait for a user tap before it starts playing.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.loadUrl(getIntent().getStringExtra("video_url"));
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
