package in.synchronise.findfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.signIn("ann", "ann-phone");
    }

    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    @Test
    public void startRetriesThePendingFcmToken() throws Exception {
        Host.prefs().edit().putBoolean("flutter.fcm_token_pending", true)
                .putString("flutter.pending_fcm_token", "ann-token-1").commit();
        launch();
        Host.await("token at the API", () -> {
            try {
                JSONObject device = Host.device("ann/ann-phone");
                return device != null && "ann-token-1".equals(device.optString("token"));
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(Host.prefs().getBoolean("flutter.fcm_token_pending", true));
    }

    @Test
    public void callApiRepliesWithTheBackendsAnswerOrAnError() throws Exception {
        launch();
        assertEquals("{\"result\":\"true\"}", Host.call(activity, "callApi",
                Map.of("api", "putGcmToken", "data", "{\"userId\":\"ann\",\"serialNo\":\"ann-phone\",\"token\":\"t\"}")));
        assertEquals("error: API call failed", Host.call(activity, "callApi", Map.of("api", "noSuchApi", "data", "{}")));
    }

    @Test
    public void callApiRequestFailsWhileTheBackendIsDown() throws Exception {
        launch();
        assertTrue(MainActivity.callApiRequest("putGcmToken", "{\"userId\":\"x\",\"serialNo\":\"y\",\"token\":\"z\"}").contains("true"));
        Host.server.stop();
        try {
            MainActivity.callApiRequest("putGcmToken", "{}");
            throw new AssertionError("expected a failed connection");
        } catch (java.io.IOException expected) {
            // the callers count this as a failed call
        } finally {
            Host.server = new BackendServer().start();
        }
    }

    @Test
    public void batteryStatusReadsTheStickyIntentAndToleratesNone() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 200);
        assertEquals("21", MainActivity.getBatteryStatus(battery));
        assertEquals("", MainActivity.getBatteryStatus(null));
    }

    @Test
    public void getAddressAnswersTheGeocodedPlace() throws Exception {
        launch();
        Address address = new Address(Locale.UK);
        address.setLocality("Bristol");
        shadowOf(activity.geocoder).setFromLocation(List.of(address));
        assertEquals("Bristol", Host.call(activity, "getAddress", Map.of("latitude", 51.45, "longitude", -2.58)));
        shadowOf(activity.geocoder).setErrorMessage("network unavailable");
        assertEquals("Unknown", Host.call(activity, "getAddress", Map.of("latitude", 51.45, "longitude", -2.58)));
    }

    @Test
    public void getLocationAnswersTheFixWithItsAddress() throws Exception {
        launch();
        Address address = new Address(Locale.UK);
        address.setSubLocality("Clifton");
        shadowOf(activity.geocoder).setFromLocation(List.of(address));
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AtomicReference<Object> reply = new AtomicReference<>();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(MainActivity.METHOD_CHANNEL, "getLocation", null, Host.result(reply));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.46);
        fix.setLongitude(-2.62);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        Host.await("location reply", () -> reply.get() != null);
        Map<?, ?> answer = (Map<?, ?>) reply.get();
        assertEquals(51.46, answer.get("latitude"));
        assertEquals(-2.62, answer.get("longitude"));
        assertEquals(8.0, answer.get("accuracy"));
        assertEquals("Clifton", answer.get("address"));
    }

    @Test
    public void getLocationWithoutPermissionAnswersAnError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        assertEquals("error: No location available", Host.call(activity, "getLocation", null));
    }

    @Test
    public void askingFriendsSendsALocationRequestWithTheOwnToken() throws Exception {
        launch();
        // FirebaseApp is not configured here, so FCM can't give a token.
        assertTrue(((String) Host.call(activity, "requestLocations", Map.of("tokens", List.of("bob-token")))).startsWith("error"));
        // FCM's part: the token Task completes.
        AtomicReference<Object> reply = new AtomicReference<>();
        new LocationTaskListener(activity, new ArrayList<>(List.of("bob-token")), Host.result(reply))
                .onComplete(Tasks.forResult("ann-token"));
        assertEquals("ann-token", reply.get());
        Host.await("push to bob", () -> {
            try {
                return Host.state().getJSONArray("outbox").toString()
                        .contains("{\"to\":\"bob-token\",\"data\":{\"notification\":\"Hide\",\"message\":\"App Open Service\",\"fcmToken\":\"ann-token\"}}");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void eventsReachTheListenerOrWaitForIt() throws Exception {
        launch();
        activity.listenFromFlutter(new JSONObject().put("event", "update map").put("userId", "bob").put("serialNo", "b1"));
        assertTrue(Host.prefs().getString("flutter.pendingMapUpdates", "").contains("bob"));
        List<JSONObject> events = Host.listen(activity);
        Host.await("cached event", () -> !events.isEmpty());
        assertEquals("bob", events.get(0).getString("userId"));
        activity.listenFromFlutter(new JSONObject().put("event", "Device"));
        Host.await("live event", () -> events.size() == 2);
        activity.getFlutterEngine().getDartExecutor().cancel(MainActivity.EVENT_CHANNEL, null);
        assertNull(MainActivity.listener);
        assertNull(MainActivity.listenerInterface);
    }

    @Test
    public void theTappedInviteNotificationReachesALaterListener() throws Exception {
        // With its alert actions, and with a later notification posted before the tap.
        MyFirebaseMessagingService.showNotification("Find Friends Pro", "Amy wants to follow you", true);
        Thread.sleep(2);
        MyFirebaseMessagingService.showNotification("Find Friends Pro", "Bea accepted your friend request", false);
        Notification invite = Host.notification("Amy wants to follow you");
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(invite.contentIntent).getSavedIntent()).setup().get();
        List<JSONObject> events = Host.listen(activity);
        Host.await("notification event", () -> !events.isEmpty());
        assertEquals(1, events.size());
        assertEquals("notificationTap", events.get(0).getString("event"));
        assertTrue(events.get(0).getBoolean("Invite"));
        assertTrue(events.get(0).getBoolean("Request"));
        assertFalse(events.get(0).has("Settings"));
        assertFalse(events.get(0).has("Followings"));
    }

    @Test
    public void theAlertsSettingsReachesTheRunningActivityAndClearsTheAlert() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        List<JSONObject> events = Host.listen(activity);
        MyFirebaseMessagingService.showNotification("Find Friends Pro", "Keep sharing in the background?", true);
        Thread.sleep(2);
        MyFirebaseMessagingService.showNotification("Find Friends Pro", "Still sharing?", true);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Notification alert = Host.notification("Keep sharing in the background?");
        controller.newIntent(shadowOf(alert.actions[2].actionIntent).getSavedIntent());
        Host.await("settings event", () -> !events.isEmpty());
        assertTrue(events.get(0).getBoolean("Settings"));
        // Only the tapped alert is cleared.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertNotNull(Host.notification("Still sharing?"));
    }

    @Test
    public void servicesStartWithTheExtrasTheyRead() throws Exception {
        launch();
        Map<String, Object> email = new java.util.HashMap<>();
        email.put("email", null);
        Host.call(activity, "startLocationService", email);
        Host.call(activity, "startPersistentNotification", Map.of("check_wake_up", true));
        Host.call(activity, "uploadImage", Map.of("path", "/tmp/p.png", "page", "profile"));
        Application app = RuntimeEnvironment.getApplication();
        Intent location = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), location.getComponent().getClassName());
        assertTrue(location.hasExtra("email"));
        Intent persistent = shadowOf(app).getNextStartedService();
        assertTrue(persistent.getBooleanExtra("check_wake_up", false));
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals("/tmp/p.png", upload.getStringExtra("path"));
        assertEquals("profile", upload.getStringExtra("page"));
    }

    @Test
    public void keystoreCallsKeepASecret() throws Exception {
        launch();
        Host.call(activity, "storeToKeyStore", Map.of("data", "s3cret", "udid", "pin"));
        assertEquals("s3cret", Host.call(activity, "readFromKeyStore", Map.of("udid", "pin")));
    }

    @Test
    public void purchaseWithoutThePlayStoreStaysUnpaid() throws Exception {
        launch();
        Object reply = Host.call(activity, "purchase", Map.of("productId", "pro_yearly", "type", BillingClient.ProductType.SUBS));
        assertEquals("error: Billing unavailable: 3", reply);
    }

    @Test
    public void anAcknowledgedPurchaseIsPostedAndFlutterHears() throws Exception {
        launch();
        List<JSONObject> events = Host.listen(activity);
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"in.synchronise.findfriends\","
                + "\"productId\":\"pro_yearly\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"ptoken\","
                + "\"autoRenewing\":true,\"acknowledged\":false}", "signature");
        new PurchaseResponseListener(activity, purchase).onAcknowledgePurchaseResponse(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
        Host.await("subscription event", () -> !events.isEmpty());
        assertEquals("subscription", events.get(0).getString("event"));
        assertTrue(events.get(0).getString("result").contains("true"));
        JSONObject posted = Host.state().getJSONArray("purchases").getJSONObject(0);
        assertEquals("ptoken", posted.getString("purchaseToken"));
        assertEquals("subs", posted.getString("type"));
    }
}
