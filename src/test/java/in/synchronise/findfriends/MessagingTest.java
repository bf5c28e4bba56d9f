package in.synchronise.findfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private MyFirebaseMessagingService fcm;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.signIn("gus", "gus-phone");
        fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private void receive(String... pairs) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < pairs.length; i += 2) message.addData(pairs[i], pairs[i + 1]);
        fcm.onMessageReceived(message.build());
    }

    private static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void aLocationRequestEnqueuesTheWorkerAndKeepsTheSender() throws Exception {
        receive("notification", "Hide", "message", "request location", "fcmToken", "hal-token");
        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("fcm_location_wakeup").get();
        assertEquals(1, work.size());
        assertEquals("hal-token", Host.prefs().getString("flutter.updateMapFcmTokens", ""));
        receive("notification", "Hide", "message", "App Open Service", "fcmToken", "hal-token");
        assertEquals("hal-token", Host.prefs().getString("flutter.updateMapFcmTokens", ""));
    }

    @Test
    public void updateMapReachesAListeningFlutter() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<JSONObject> events = Host.listen(activity);
        receive("notification", "Hide", "message", "update map", "userId", "ivy", "serialNo", "ivy-1", "Item", "{\"lat\":1}");
        Host.await("update map event", () -> !events.isEmpty());
        assertEquals("ivy", events.get(0).getString("userId"));
        assertEquals("{\"lat\":1}", events.get(0).getString("Item"));
        assertEquals("[]", Host.prefs().getString("flutter.pendingMapUpdates", "[]"));
    }

    @Test
    public void updateMapIsCachedDeduplicatedAndBoundedWithoutFlutter() throws Exception {
        receive("notification", "Hide", "message", "update map", "userId", "ivy", "serialNo", "ivy-1", "Item", "old");
        receive("notification", "Hide", "message", "update map", "userId", "ivy", "serialNo", "ivy-1", "Item", "new");
        JSONArray cached = new JSONArray(Host.prefs().getString("flutter.pendingMapUpdates", "[]"));
        assertEquals(1, cached.length());
        assertEquals("new", cached.getJSONObject(0).getString("Item"));
        for (int i = 0; i < 120; i++) {
            receive("notification", "Hide", "message", "update map", "userId", "u" + i, "serialNo", "s", "Item", "x");
        }
        cached = new JSONArray(Host.prefs().getString("flutter.pendingMapUpdates", "[]"));
        assertEquals(100, cached.length());
        assertEquals("u119", cached.getJSONObject(99).getString("userId"));
    }

    @Test
    public void linkAndPlainMessagesPostNotifications() throws Exception {
        receive("notification", "Link", "message", "New version", "link", "https://example.com/app");
        Thread.sleep(2); // a notification's id is the clock's millisecond: pushes come apart in time
        receive("notification", "Show", "message", "Jo wants to follow you");
        assertEquals(2, notifications().size());
        String texts = notifications().get(0).extras.getString(Notification.EXTRA_TEXT)
                + notifications().get(1).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(texts.contains("New version"));
        assertTrue(texts.contains("Jo wants to follow you"));
    }

    @Test
    public void inviteDeviceAndUserChangesBecomeEvents() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<JSONObject> events = Host.listen(activity);
        receive("notification", "Hide", "message", "Invite INSERT", "f", "jo", "t", "gus", "d", "{}");
        receive("notification", "Hide", "message", "Device MODIFY", "userId", "jo", "serialNo", "jo-1");
        receive("notification", "Hide", "message", "User REMOVE", "email", "jo@example.com", "name", "Jo");
        receive("notification", "Hide", "message", "deletedContacts");
        Host.await("four events", () -> events.size() == 4);
        assertEquals("Invite INSERT", events.get(0).getString("event"));
        assertEquals("jo", events.get(0).getString("from"));
        assertEquals("Device", events.get(1).getString("event"));
        assertEquals("jo-1", events.get(1).getString("serialNo"));
        assertEquals("User", events.get(2).getString("event"));
        assertEquals("Jo", events.get(2).getString("name"));
        assertEquals("deletedContacts", events.get(3).getString("event"));
    }

    @Test
    public void aNewTokenIsRegisteredOrKeptPendingUntilRetried() throws Exception {
        fcm.onNewToken("gus-token-1");
        Host.await("token registered", () -> {
            try {
                return "gus-token-1".equals(Host.device("gus/gus-phone").optString("token"));
            } catch (Exception e) {
                return false;
            }
        });
        // A registration the API refuses ("success":false, no serial number) stays pending.
        Host.prefs().edit().remove("flutter.appSetId").commit();
        fcm.onNewToken("gus-token-0");
        Host.await("refused token pending", () -> Host.prefs().getBoolean("flutter.fcm_token_pending", false));
        Host.signIn("gus", "gus-phone");
        Host.prefs().edit().putBoolean("flutter.fcm_token_pending", false).commit();
        Host.server.stop();
        try {
            fcm.onNewToken("gus-token-2");
            Host.await("token pending", () -> Host.prefs().getBoolean("flutter.fcm_token_pending", false));
        } finally {
            Host.server = new BackendServer().start();
        }
        assertEquals("gus-token-2", Host.prefs().getString("flutter.pending_fcm_token", null));
        MyFirebaseMessagingService.retryPendingFcmToken();
        assertFalse(Host.prefs().getBoolean("flutter.fcm_token_pending", true));
        Host.await("pending token registered", () -> {
            try {
                return "gus-token-2".equals(Host.device("gus/gus-phone").optString("token"));
            } catch (Exception e) {
                return false;
            }
        });
    }
}
