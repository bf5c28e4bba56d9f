package in.synchronise.findfriends;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.AndroidKeyStoreProvider;
import stubs.BackendServer;

/**
 * The host's part in tests: the backend replacement, the device's keystore, a fresh WorkManager,
 * and the Dart side's calls on MainActivity's channels.
 */
final class Host {
    static BackendServer server;

    private Host() {
    }

    /** Starts the replacements once per JVM and resets what a test run leaves in statics. */
    static void setUp() throws Exception {
        if (server == null) {
            try {
                server = new BackendServer().start();
            } catch (java.net.BindException runningInAnotherSandbox) {
                // a test with another Robolectric configuration started it in this JVM
            }
        }
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        MainActivity.listener = null;
        MainActivity.listenerInterface = null;
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    static SharedPreferences prefs() {
        return App.getSharedPreferences();
    }

    /** A signed-in device with every location permission and GPS on. */
    static void signIn(String userId, String serialNo) {
        prefs().edit().putString("flutter.userId", userId).putString("flutter.appSetId", serialNo).commit();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The backend's whole state, device by device ("userId/serialNo"), outbox and objects. */
    static JSONObject state() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + BackendServer.API_PORT + "/api/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The first posted notification whose text is text, or null. */
    static Notification notification(String text) {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().orElse(null);
    }

    static JSONObject device(String key) throws Exception {
        return state().getJSONObject("devices").optJSONObject(key);
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** The Dart side invokes a method and waits for its reply: the value, or "error: message". */
    static Object call(MainActivity activity, String method, Object arguments) throws Exception {
        AtomicReference<Object> reply = new AtomicReference<>();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments, result(reply));
        await(method + " reply", () -> reply.get() != null);
        return reply.get() == NULL ? null : reply.get();
    }

    private static final Object NULL = new Object();

    static MethodChannel.Result result(AtomicReference<Object> reply) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.set(result == null ? NULL : result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.set("error: " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply.set("error: not implemented");
            }
        };
    }

    /** The Dart side listens on the event channel; events arrive as JSON text. */
    static List<JSONObject> listen(MainActivity activity) {
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        activity.getFlutterEngine().getDartExecutor().listen(MainActivity.EVENT_CHANNEL, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                try {
                    events.add(new JSONObject((String) event));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }
}
