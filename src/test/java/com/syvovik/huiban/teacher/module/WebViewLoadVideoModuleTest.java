package com.syvovik.huiban.teacher.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.syvovik.huiban.teacher.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewLoadVideoModuleTest {
    private final AppStart app = new AppStart();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void eachViewerOpensOnItsUrl() throws Exception {
        app.launch().play("WebViewLoadVideoModule.startWebViewVideo \"$SERVER/res/clip.mp4\"");
        assertEquals(app.server.baseUrl() + "/res/clip.mp4", shadowOf((WebView) app.device.find("web_view")).getLastLoadedUrl());
        app.play("back", "WebViewLoadVideoModule.startWebViewImage \"$SERVER/res/photo.png\"", "wait 500");
        Bitmap shown = ((BitmapDrawable) ((ImageView) app.device.find("iv_image")).getDrawable()).getBitmap();
        assertEquals(60, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertEquals(List.of("closed VideoPlayerWebViewActivity"), app.lines("closed"));
    }
}
