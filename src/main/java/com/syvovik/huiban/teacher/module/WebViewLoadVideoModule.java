/*
 * Opens native viewer screens from JavaScript. startWebViewVideo starts VideoPlayerWebViewActivity
 * with the URL under "video_url". startWebViewImage starts ImagePreviewActivity with the URL under
 * "image_url". Both start from the activity held by PenLibraryInit.
 */
package com.syvovik.huiban.teacher.module;

import android.content.Intent;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.teacher.ImagePreviewActivity;
import com.syvovik.huiban.teacher.VideoPlayerWebViewActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class WebViewLoadVideoModule extends ReactContextBaseJavaModule {

    public WebViewLoadVideoModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "WebViewLoadVideoModule";
    }

    @ReactMethod
    public void startWebViewVideo(final String url){
        Intent intent = new Intent(PenLibraryInit.getmActivity(), VideoPlayerWebViewActivity.class);
        // The receiving activity must read this same extra key; the URL is passed on as given,
        // with no check for null or empty.
        intent.putExtra("video_url", url);
        PenLibraryInit.getmActivity().startActivity(intent);
    }

    @ReactMethod
    public void startWebViewImage(String imageUrl){
        Intent intent = new Intent(PenLibraryInit.getmActivity(), ImagePreviewActivity.class);
        intent.putExtra("image_url", imageUrl);
        PenLibraryInit.getmActivity().startActivity(intent);
    }
}
