/*
 * Stand-in for the device around the app under AppStart (what Android, the user and other apps
 * do; no part of the app): opens the app's own screens that the app starts (Robolectric only
 * records them) and hands a finished screen's result to the screen that started it; prints each
 * screen started ("started NAME {extras}"), permission request ("permissions CODE ..."), dialog
 * shown ("dialog TEXTS") and toast ("toast TEXT");
 * plays the user's taps, strokes and back key on what is in front (the dialog showing, else the
 * top screen); keeps files put on its storage in a media store, as the media scanner does; has a
 * camera app, which writes its photo where the app asked; has Bluetooth on and its own ANDROID_ID.
 */
package com.syvovik.huiban.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class Device {

    private final AppStart start;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's screens opened over the launcher activity, the one in front last. */
    public final List<Screen> screens = new ArrayList<>();
    /** The last screen of another app started for each request code. */
    private final Map<Integer, Intent> outside = new HashMap<>();
    private final MediaStoreProvider media;
    private ShadowActivity.PermissionsRequest printed;
    private Dialog printedDialog;
    private int toasts;

    public static class Screen {
        public final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Activity starter;

        Screen(ActivityController<? extends Activity> controller, int requestCode, Activity starter) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.starter = starter;
        }
    }

    Device(AppStart start) throws ReflectiveOperationException {
        this.start = start;
        // A new device: FileProvider would keep the storage folders of the last one.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
    }

    /** The screen in front: the top one opened, else the launcher activity. */
    public Activity front() {
        return screens.isEmpty() ? start.activity : screens.get(screens.size() - 1).controller.get();
    }

    /** Opens the screens the app started, closes the finished ones, prints permission requests. */
    void follow() {
        if (start.activity == null) {
            return;
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            ShadowActivity.PermissionsRequest request = shadowOf(start.activity).getLastRequestedPermission();
            if (request != null && request != printed) {
                printed = request;
                start.print("permissions " + request.requestCode + " " + String.join(" ", request.requestedPermissions));
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != printedDialog && dialog.isShowing()) {
                printedDialog = dialog;
                List<String> texts = new ArrayList<>();
                texts(dialog.getWindow().getDecorView(), texts);
                start.print("dialog " + String.join(" | ", texts));
            }
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                start.print("toast " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
            }
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(start.activity).getNextStartedActivityForResult()) != null) {
                started.add(0, next);
            }
            for (ShadowActivity.IntentForResult one : started) {
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(one.intent.getAction())) {
                    open(one.intent, one.requestCode);
                    changed = true;
                }
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                Screen screen = screens.get(i);
                Activity activity = screen.controller.get();
                if (activity.isFinishing()) {
                    screens.remove(i);
                    screen.controller.pause();
                    start.print("closed " + activity.getClass().getSimpleName());
                    if (screen.requestCode >= 0) {
                        shadowOf(screen.starter).callOnActivityResult(screen.requestCode,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    screen.controller.stop().destroy();
                    changed = true;
                }
            }
        }
    }

    /** The screens still open go, the front one first, as when the app is closed. */
    void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.remove(i).controller.pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        String name = String.valueOf(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        start.print("started " + name.substring(name.lastIndexOf('.') + 1)
                + (intent.getData() != null ? " " + intent.getData() : "") + " " + extras(intent.getExtras()));
        Class<? extends Activity> own = null;
        if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            try {
                own = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                own = null;
            }
        }
        if (own == null) {
            outside.put(requestCode, intent);
            return;
        }
        Activity starter = front();
        screens.add(new Screen(Robolectric.buildActivity(own, intent).setup(), requestCode, starter));
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String extras(Bundle extras) {
        Map<String, Object> sorted = new TreeMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sorted.put(key, extras.get(key));
            }
        }
        return sorted.toString();
    }

    /** The view whose id is named so, or whose text is so, in the dialog showing or the front screen. */
    public View find(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView();
        View view = find(root, name);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name);
        }
        return view;
    }

    private static View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0) {
            try {
                if (view.getResources().getResourceEntryName(view.getId()).equals(name)) {
                    return view;
                }
            } catch (android.content.res.Resources.NotFoundException generatedId) {
                // an id made in code has no name
            }
        }
        if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user taps the view. */
    void click(String name) {
        find(name).performClick();
    }

    /** The user's finger goes down at the first point on the view, through the others, and up. */
    void swipe(String name, String[] points) {
        View view = find(name);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].split(",");
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10L, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The user presses back: the dialog showing goes, else the front screen hears it. */
    void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        } else {
            front().onBackPressed();
        }
    }

    /** Puts the file at url on storage at path (under external storage) and in the media store. */
    public File file(String path, String url) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        Uri uri = media.add(file);
        start.print("file " + file + " " + uri);
        return file;
    }

    /** The other app started for requestCode writes the file at url where the app asked it to. */
    void output(int requestCode, String url) throws Exception {
        Uri target = outside.get(requestCode).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (InputStream in = new URL(url).openStream(); OutputStream out = app.getContentResolver().openOutputStream(target)) {
            out.write(in.readAllBytes());
        }
    }

    /** The media store: each file put on the device, under images, video or files by its type. */
    public static class MediaStoreProvider extends ContentProvider {
        private final List<Object[]> rows = new ArrayList<>();

        Uri add(File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            String kind = type == null ? "file" : type.startsWith("image/") ? "images" : type.startsWith("video/") ? "video" : "file";
            long id = rows.size() + 1;
            rows.add(new Object[]{id, file.getAbsolutePath(), type, System.currentTimeMillis() / 1000 + id, kind});
            return Uri.parse("content://media/external/" + kind + "/media/" + id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> path = uri.getPathSegments();
            String kind = path.size() > 1 ? path.get(1) : "file";
            String[] columns = projection != null ? projection : new String[]{"_id", "_data", "mime_type", "date_added"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] row = rows.get(i);
                boolean wanted = path.size() > 3 ? path.get(3).equals(String.valueOf(row[0])) : kind.equals("file") || kind.equals(row[4]);
                if (wanted) {
                    Object[] values = new Object[columns.length];
                    for (int c = 0; c < columns.length; c++) {
                        int at = List.of("_id", "_data", "mime_type", "date_added").indexOf(columns[c]);
                        values[c] = at < 0 ? null : row[at];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return add(new File(values.getAsString("_data")));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
