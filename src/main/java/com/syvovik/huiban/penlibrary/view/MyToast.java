/*
 * Shows short text messages using the layout toast_my, either as a reused Toast or as a view added
 * once to the WindowManager as an overlay. Both use the application context from PenLibraryInit.
 * topShow hides its overlay later by sending a delayed message to a static Handler.
 */
package com.syvovik.huiban.penlibrary.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.R;

public class MyToast {
    /**
     * Created on the first show call and reused afterwards, so each message replaces the previous
     * text instead of stacking new toasts.
     */
    private static Toast toast;

    /**
     * The duration is applied only when the Toast is first built; later calls change only the
     * text.
     */
    public static void show(String text, int duration) {
        if (toast == null) {
            toast = new Toast(PenLibraryInit.getmApplication());
            View view = View.inflate(PenLibraryInit.getmApplication(), R.layout.toast_my, null);
            TextView tv = view.findViewById(R.id.message);
            tv.setText(text);
            toast.setView(view);
            toast.setDuration(duration);
        } else {
            View view = toast.getView();
            TextView tv = view.findViewById(R.id.message);
            tv.setText(text);

        }
        toast.show();
    }

    /**
     * Set together with view on the first topShow call; a non-null value means the overlay is
     * already attached.
     */
    private static WindowManager windowManager;

    private static View view;

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads MyToast. Any
     * message received hides the overlay view, which stays attached to the window.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            view.setVisibility(View.GONE);
        }
    };

    /**
     * The first call attaches the overlay. Each later call sets the text, makes the view visible,
     * and schedules hiding.
     */
    public static void topShow(String text, int duration) {
        if (windowManager == null) {
            windowManager = (WindowManager) PenLibraryInit.getmApplication()
                    .getSystemService(Context.WINDOW_SERVICE);
            view = View.inflate(PenLibraryInit.getmApplication(), R.layout.toast_my, null);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.gravity = Gravity.BOTTOM;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // The overlay takes no focus and no touches, so input goes to the window below it; it
            // also keeps the screen on.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            params.format = PixelFormat.TRANSLUCENT;// 支持透明
            // Apps on API 26 and above must use TYPE_APPLICATION_OVERLAY for such windows; older
            // versions use TYPE_TOAST.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0新特性
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
            windowManager.addView(view, params);
        }

        TextView tv = view.findViewById(R.id.message);
        tv.setText(text);
        view.setVisibility(View.VISIBLE);
        int sec;
        // For Toast.LENGTH_LONG the overlay stays visible for 4000 ms; any other value, including
        // LENGTH_SHORT, gives 2000 ms.
        if (duration == Toast.LENGTH_LONG)
            sec = 4000;
        else
            sec = 2000;
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, sec);
    }
}
