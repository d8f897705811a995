/*
 * The start (stand-in for React Native's JavaScript side, which is not in this repository): under
 * Robolectric it creates MainApplication, launches the launcher activity, starts the school server
 * stand-in and plays a calls file line by line, as the JS UI would.
 *
 *   mvn -q test -Dtest=AppStart -Dcalls=FILE
 *
 * Lines of FILE:
 *   Module.method JSON...    calls that module's @ReactMethod with the JSON values as arguments
 *                            (a JSON object for a String parameter is passed as its JSON text);
 *                            each Callback parameter prints "callback Module.method <values>"
 *   wait MS                  lets the main looper and background work run for MS milliseconds
 *   grant PERMISSION...      the user allows these permissions (and answers a pending request:
 *                            the listed ones granted, the others denied)
 *   result CODE {extras}     the screen started for request CODE comes back with RESULT_OK
 *                            ("data" in extras becomes the result's Uri; "output": URL, the
 *                            screen of another app writes that file where the app asked it to)
 *   file PATH URL            the file at URL is put on the device's storage at PATH (under
 *                            external storage) and in its media store
 *   click NAME               the user taps the view with that id name or text, in the dialog
 *                            showing or else the screen in front
 *   swipe NAME X,Y X,Y...    the user's finger goes over that view through these points
 *   back                     the user presses back
 *   pen on MAC [BATTERY]     Bluetooth on and a TQL pen with that address about: the scans the
 *                            app starts next find it; it answers the battery request with
 *                            BATTERY percent (default 100)
 *   pen accept               the pen accepts the connection the app opened last (the stack
 *                            connects it, so the app's own disconnect is reported back)
 *   pen stroke PAGE X,Y...   the pen writes a stroke (down, moves, up) on the printed page PAGE,
 *                            named SECTION-OWNER-BOOK-PAGE as the app names it (e.g. 0-37-100-20),
 *                            through these points in the pen's units
 *   pen offline PAGE X,Y...  a stroke kept in the pen's memory: the pen tells how much it holds
 *                            and sends it when the app asks, as the app does after connecting
 *   pen off                  the pen's link goes down by itself
 *   tstudy stroke PAGE X,Y...  a Tstudy stroke through points in page-image pixels (595 x 842),
 *                            handed to the callback TstudyService registered: the SDK stand-in
 *                            accepts no licence, so this only tries the stroke path behind it
 *   # ...                    a comment
 * "$SERVER" anywhere is replaced by the server stand-in's base URL, "$STORAGE" by the device's
 * external storage folder. Every event sent to JS prints as "event NAME <payload>". Errors print
 * and the run goes on. The app's own screens that it starts open, and their results return, as on
 * a device (see Device), a tablet in landscape; the TQL pen is TqlPen.
 */
package com.syvovik.huiban.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.midera.tqlpencomm.TqlPen;
import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.tstudy.blepenlib.data.CoordinateInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** What the app answered, line by line, as printed. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    public SchoolServer server;
    public Activity activity;
    public Device device;
    /** The TQL pen about, once a "pen on" line has played. */
    public TqlPen pen;
    private int tstudyCounter;
    private ActivityController<? extends Activity> controller;
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            System.out.println("usage: mvn -q test -Dtest=AppStart -Dcalls=FILE");
            return;
        }
        launch();
        play(Files.readAllLines(Paths.get(calls)));
    }

    @After
    public void stop() {
        if (device != null) {
            device.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the server stand-in, then the app's launcher activity with its React context. */
    @SuppressWarnings("unchecked")
    public AppStart launch() throws Exception {
        androidPlatformForRetrofit();
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");  // the teacher's tablet
        server = SchoolServer.start();
        ReactContext.jsEventSink = (name, data) -> print("event " + name + " " + data);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(main, launcher).setup();
        activity = controller.get();
        device = new Device(this);
        idle();
        return this;
    }

    /**
     * As on Android, Retrofit answers on the main looper: it picks its platform by the VM's name
     * once, when first used.
     */
    private static void androidPlatformForRetrofit() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppStart.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Plays the lines of a calls file. */
    public AppStart play(String... lines) {
        return play(Arrays.asList(lines));
    }

    public AppStart play(List<String> lines) {
        for (String raw : lines) {
            String line = raw.trim().replace("$SERVER", server.baseUrl())
                    .replace("$STORAGE", Environment.getExternalStorageDirectory().getPath());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                run(line);
            } catch (Throwable t) {
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                print("error " + line + ": " + cause);
            }
        }
        return this;
    }

    /** Lines printed so far that start with the given text. */
    public List<String> lines(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (output) {
            for (String line : output) {
                if (line.startsWith(prefix)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait":
                waitFor(Long.parseLong(rest.trim()));
                break;
            case "grant":
                grant(rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                break;
            case "result":
                result(rest);
                break;
            case "file":
                device.file(rest.split("\\s+")[0], rest.split("\\s+")[1]);
                break;
            case "click":
                device.click(rest);
                break;
            case "swipe":
                device.swipe(rest.split("\\s+", 2)[0], rest.split("\\s+", 2)[1].split("\\s+"));
                break;
            case "back":
                device.back();
                break;
            case "pen":
                pen(rest.split("\\s+"));
                break;
            case "tstudy":
                String[] stroke = rest.split("\\s+");
                if (!stroke[0].equals("stroke")) {
                    throw new IllegalArgumentException("no tstudy line " + stroke[0]);
                }
                tstudyStroke(stroke[1], points(stroke));
                break;
            default:
                call(words[0], rest);
        }
        idle();
        device.follow();
    }

    /** Plays the TQL pen (see the lines "pen ..." above). */
    private void pen(String[] words) {
        switch (words[0]) {
            case "on":
                TqlPen.powerOn(RuntimeEnvironment.getApplication());
                pen = new TqlPen(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 100).advertise();
                break;
            case "accept":
                pen.accept();
                break;
            case "stroke":
                pen.stroke(words[1], points(words));
                break;
            case "offline":
                pen.offline(words[1], points(words));
                break;
            case "off":
                pen.disconnect();
                break;
            default:
                throw new IllegalArgumentException("no pen line " + words[0]);
        }
    }

    /** The points X,Y that follow the verb and the page. */
    private static int[] points(String[] words) {
        int[] xy = new int[(words.length - 2) * 2];
        for (int i = 2; i < words.length; i++) {
            String[] point = words[i].split(",");
            xy[2 * i - 4] = Integer.parseInt(point[0]);
            xy[2 * i - 3] = Integer.parseInt(point[1]);
        }
        return xy;
    }

    /** A Tstudy stroke (down, moves, up) through points in page-image pixels, as the SDK reports it. */
    private void tstudyStroke(String page, int[] xy) {
        List<CoordinateInfo> dots = new ArrayList<>();
        dots.add(coordinate(-26, page, 0, 0));
        for (int i = 0; i < xy.length; i += 2) {
            dots.add(coordinate(-114, page, xy[i] * 5600 / 595, xy[i + 1] * 7920 / 842));
        }
        dots.add(coordinate(-25, page, 0, 0));
        for (CoordinateInfo dot : dots) {
            PenLibraryInit.getInstance().getPenInitUtils().getBlePenStreamCallback().onCoordDraw(dot);
        }
    }

    private CoordinateInfo coordinate(int state, String page, int x, int y) {
        CoordinateInfo dot = new CoordinateInfo();
        dot.state = state;
        dot.pageAddress = page;
        dot.coordX = x;
        dot.coordY = y;
        dot.coordForce = state == -114 ? 300 : 0;
        dot.strokeNum = ++tstudyCounter;
        dot.timeLong = System.currentTimeMillis();
        return dot;
    }

    private void call(String target, String json) throws Exception {
        int dot = target.indexOf('.');
        String moduleName = target.substring(0, dot);
        String methodName = target.substring(dot + 1);
        ReactInstanceManager manager = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        NativeModule module = manager.getNativeModules().get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @ReactMethod " + target);
        }
        List<JsonElement> values = new ArrayList<>();
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setLenient(true);
        while (!json.trim().isEmpty() && reader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT) {
            values.add(JsonParser.parseReader(reader));
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Callback.class) {
                args[i] = (Callback) results -> print("callback " + target + " " + join(results));
            } else {
                args[i] = convert(next < values.size() ? values.get(next) : null, types[i]);
                next++;
            }
        }
        method.invoke(module, args);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(JsonElement value, Class<?> type) {
        boolean missing = value == null || value.isJsonNull();
        if (type == String.class) {
            return missing ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        } else if (type == int.class || type == Integer.class) {
            return missing ? 0 : value.getAsInt();
        } else if (type == double.class || type == Double.class) {
            return missing ? 0d : value.getAsDouble();
        } else if (type == boolean.class || type == Boolean.class) {
            return !missing && value.getAsBoolean();
        } else if (type == ReadableMap.class) {
            return missing ? null : JavaOnlyMap.from(new Gson().fromJson(value, Map.class));
        }
        throw new IllegalArgumentException("no conversion to " + type.getName());
    }

    private static String join(Object[] values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            text.append(text.length() == 0 ? "" : " ").append(value);
        }
        return text.toString();
    }

    /** Runs the main looper and lets background work run for ms milliseconds. */
    public void waitFor(long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long ran = 0, now; ran < ms; ran = now) {
            Thread.sleep(10);
            now = Math.min(System.currentTimeMillis() - start, ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran));
        }
        idle();
    }

    /** Lets the app run until the condition holds, for 20 s at most. */
    public void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            waitFor(10);
        }
    }

    /** Lets the app run until a line starting with the given text is printed, for 20 s at most. */
    public void waitFor(String prefix) throws InterruptedException {
        waitUntil(() -> !lines(prefix).isEmpty());
    }

    /** Runs what the main looper holds, and starts the services the app asked for, as Android would. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void grant(String[] permissions) {
        String[] full = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            full[i] = permissions[i].contains(".") ? permissions[i] : "android.permission." + permissions[i];
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(full);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            List<String> granted = Arrays.asList(full);
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = granted.contains(request.requestedPermissions[i])
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (results[i] == PackageManager.PERMISSION_DENIED) {
                    shadowOf(app).denyPermissions(request.requestedPermissions[i]);
                }
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private void result(String rest) throws Exception {
        String[] words = rest.split("\\s+", 2);
        int requestCode = Integer.parseInt(words[0]);
        Intent data = new Intent();
        if (words.length > 1) {
            JsonObject extras = JsonParser.parseString(words[1]).getAsJsonObject();
            for (Map.Entry<String, JsonElement> extra : extras.entrySet()) {
                JsonElement value = extra.getValue();
                if (extra.getKey().equals("data")) {
                    data.setData(Uri.parse(value.getAsString()));
                } else if (extra.getKey().equals("output")) {
                    device.output(requestCode, value.getAsString());
                } else if (value.isJsonArray()) {
                    ArrayList<String> list = new ArrayList<>();
                    value.getAsJsonArray().forEach(item -> list.add(item.getAsString()));
                    data.putStringArrayListExtra(extra.getKey(), list);
                } else if (value.getAsJsonPrimitive().isNumber()) {
                    data.putExtra(extra.getKey(), value.getAsInt());
                } else {
                    data.putExtra(extra.getKey(), value.getAsString());
                }
            }
        }
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, data);
    }
}
