/*
 * The start example (README): starts the backend and S3 replacements, launches App and
 * MainActivity under Robolectric as a phone would, and plays the Dart side: a short real sequence
 * of calls on MainActivity's channels, printing each reply. It does the host's part and no more
 * (the device's keystore, a geocoder answer, an FCM delivery); every class it reaches is the app's.
 */
package in.synchronise.findfriends;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.AndroidKeyStoreProvider;
import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Set in run once the activity exists, and used by call to play the Dart side on the engine.
     */
    private DartExecutor dart;

    @Test
    public void run() throws Exception {
        // The backend comes up first so the app's API calls have an answer. The finally stops it
        // even when a step fails.
        BackendServer server = new BackendServer().start();
        try {
            // Installed before the keystore calls below, which are made through java.security
            // providers.
            Security.addProvider(new AndroidKeyStoreProvider());
            // Granted up front so the location and notification paths the calls reach are not
            // refused.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
            // The device's battery, as Android keeps it in a sticky broadcast.
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 100));
            // Signing in is the Dart side's work: it writes the user to the shared preferences.
            App.getSharedPreferences().edit().putString("flutter.userId", "ann")
                    .putString("flutter.appSetId", "ann-phone").commit();

            // setup() takes the activity through create, start and resume, which sets up the
            // Flutter engine and registers both channels.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            dart = activity.getFlutterEngine().getDartExecutor();
            Address bristol = new Address(Locale.UK);
            bristol.setLocality("Bristol");
            // Every geocoder lookup from now on returns Bristol, so getAddress answers with that
            // town.
            Shadows.shadowOf(activity.geocoder).setFromLocation(List.of(bristol));

            // data is a JSON string, which callApiRequest posts unchanged as the body of
            // putGcmToken.
            call("callApi", Map.of("api", "putGcmToken",
                    "data", "{\"userId\":\"ann\",\"serialNo\":\"ann-phone\",\"token\":\"ann-token\"}"));
            call("getAddress", Map.of("latitude", 51.45, "longitude", -2.58));
            call("storeToKeyStore", Map.of("data", "my secret", "udid", "pin"));
            call("readFromKeyStore", Map.of("udid", "pin"));
            call("purchase", Map.of("productId", "pro_yearly", "type", "subs"));

            // startLocationService answers true as soon as the start is requested. Robolectric
            // does not run the service, so the next lines create it and deliver its start command.
            call("startLocationService", Map.of());
            // Android's part: it runs the service that the app started.
            Robolectric.buildService(LocationService.class, Shadows.shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()).create().startCommand(0, 1);
            // Polls the backend up to 200 times, each round at least 20 ms, until its state
            // mentions battery, which shows that the service's report has arrived.
            for (int i = 0; i < 200 && !api().contains("battery"); i++) idle();
            System.out.println("LocationService sent to the API: " + new JSONObject(api())
                    .getJSONObject("devices").getJSONObject("ann/ann-phone"));

            // Listening calls the stream handler's onListen, which sets MainActivity.listener, so
            // later events are sent here as JSON text instead of being cached.
            dart.listen(MainActivity.EVENT_CHANNEL, null, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    System.out.println("event: " + event);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                }

                @Override
                public void endOfStream() {
                }
            });
            // FCM's part: it delivers a friend's map update.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                    new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("notification", "Hide")
                            .addData("message", "update map").addData("userId", "bob").addData("serialNo", "bob-phone")
                            .addData("Item", "{\"lat\":51.46,\"lng\":-2.6}").build());
            // Runs the main-looper tasks that the message posted, so the resulting event reaches
            // the sink above.
            idle();
        } finally {
            server.stop();
        }
    }

    private void call(String method, Object arguments) throws Exception {
        // Holds whichever reply a callback sets. A final holder is what the anonymous Result can
        // write to.
        AtomicReference<String> reply = new AtomicReference<>();
        dart.invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.set(String.valueOf(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.set("error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply.set("not implemented");
            }
        });
        // Replies are posted to the main looper from executor threads, so this idles up to 500
        // rounds (at least 10 s). It prints null if no reply came.
        for (int i = 0; i < 500 && reply.get() == null; i++) idle();
        System.out.println(method + " " + arguments + " -> " + reply.get());
    }

    private static String api() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + BackendServer.API_PORT + "/api/state").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The sleep gives executor threads time to finish, and idle then runs whatever they posted to
     * the main looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
