/*
 * Exercises LocationService against the stub backend: a GPS fix reported to the API and stored
 * locally, overlapping starts while the backend is down, sign-out by the email extra, the quick
 * path that pushes update map to stored tokens, the handling of server replies in checkResult, and
 * the background-sharing alert with its YES and NO actions through SettingsService. Each test
 * starts the service with a Robolectric controller, then waits on the backend state or the
 * preferences, since uploads finish after startCommand returns.
 */
package in.synchronise.findfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.signIn("carl", "carl-phone");
        // Registers carl's token, so the backend holds a carl/carl-phone device record that the
        // tests read back.
        MainActivity.callApiRequest("putGcmToken", "{\"userId\":\"carl\",\"serialNo\":\"carl-phone\",\"token\":\"carl-token\"}");
    }

    private static ServiceController<LocationService> start(Intent intent) {
        // Creates the service and delivers one start with id 1; a test can send further starts
        // through the returned controller.
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    /** The device record keeps an earlier test's fix, so a report is known by its latitude. */
    private static boolean deviceReports(double lat) {
        try {
            JSONObject device = Host.device("carl/carl-phone");
            // optDouble gives NaN when lat is absent, and NaN equals nothing, so a missing fix
            // reads as not reported.
            return device != null && device.optDouble("lat") == lat;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void aFreshFixReachesTheApi() throws Exception {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<LocationService> service = start(new Intent());
        // The service goes to the foreground under notification id 1 as soon as it starts.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        Host.await("report at the API", () -> deviceReports(48.85));
        JSONObject device = Host.device("carl/carl-phone");
        assertEquals(48.85, device.getDouble("lat"), 0);
        // The record's location field holds Unknown for this fix.
        assertEquals("Unknown", device.getString("location"));
        // q_time appears after the server's reply is handled, so it is awaited on its own; q_lat
        // keeps the latitude as text.
        Host.await("server time stored", () -> Host.prefs().getLong("flutter.q_time", 0) > 0);
        assertEquals("48.85", Host.prefs().getString("flutter.q_lat", null));
    }

    @Test
    public void anUploadEndingAfterANewerStartLeavesTheServiceToIt() throws Exception {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<LocationService> service = start(new Intent());
        // With the backend stopped, the first upload cannot succeed and keeps retrying.
        Host.server.stop();
        try {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(41.9);
            fix.setLongitude(12.5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // While the first upload retries, a second start asks for a new fix.
            Thread.sleep(500);
            // Start id 2 arrives while upload 1 is still retrying.
            service.startCommand(0, 2);
            Host.await("first upload given up", () -> shadowOf(service.get()).isStoppedBySelf());
        } finally {
            // A fresh server replaces the stopped one for this and later tests, even when an
            // assertion above fails.
            Host.server = new stubs.BackendServer().start();
        }
        // The upload that gives up stops with its own start id 1, and stopSelf(1) does not end the
        // service once start 2 has arrived, so start 2's request stays live.
        assertEquals("only start 1 may stop", 1, shadowOf(service.get()).getStopSelfId());
        Location second = new Location(LocationManager.GPS_PROVIDER);
        second.setLatitude(41.8);
        second.setLongitude(12.4);
        // One millisecond ahead of now, so this fix is newer than the first.
        second.setTime(System.currentTimeMillis() + 1);
        shadowOf(locationManager).simulateLocation(second);
        Host.await("second report at the API", () -> deviceReports(41.8));
        // Once start 2's report is in, the service stops with id 2.
        Host.await("second run stops", () -> shadowOf(service.get()).getStopSelfId() == 2);
    }

    @Test
    public void theNullEmailSignsOut() throws Exception {
        // The literal string null as the email extra is taken as a sign-out.
        start(new Intent().putExtra("email", "null"));
        Host.await("device signed out", () -> {
            try {
                return !Host.device("carl/carl-phone").getBoolean("deviceAvailable");
            } catch (Exception e) {
                return false;
            }
        });
        Host.await("preferences cleared", () -> Host.prefs().getString("flutter.userId", null) == null);
        // Sign-out clears the user id but keeps the device's appSetId.
        assertEquals("carl-phone", Host.prefs().getString("flutter.appSetId", null));
    }

    @Test
    public void theQuickPathSendsUpdateMapToTheStoredTokens() throws Exception {
        // A recent flutter.time and stored q_ fields feed the quick path; the token list has empty
        // entries between its commas.
        Host.prefs().edit().putLong("flutter.time", System.currentTimeMillis()).putString("flutter.q_lat", "40.4")
                .putString("flutter.q_long", "-3.7").putString("flutter.q_accuracy", "5.0")
                .putString("flutter.updateMapFcmTokens", "dora-token,,eve-token,").commit();
        // The start names dora-token, yet both stored tokens are expected to get a push.
        start(new Intent().putExtra("fcmToken", "dora-token"));
        Host.await("two pushes", () -> {
            try {
                String outbox = Host.state().getJSONArray("outbox").toString();
                return outbox.contains("\"to\":\"dora-token\"") && outbox.contains("\"to\":\"eve-token\"");
            } catch (Exception e) {
                return false;
            }
        });
        String outbox = Host.state().getJSONArray("outbox").toString();
        assertTrue(outbox.contains("\"message\":\"update map\""));
        assertTrue(outbox.contains("40.4"));
    }

    @Test
    public void checkResultMergesTokensOnceAndSignsOutAnUnavailableDevice() throws Exception {
        LocationService service = start(new Intent().putExtra("email", "carl@example.com")).get();
        Host.prefs().edit().putString("flutter.updateMapFcmTokens", "a,b,").putBoolean("flutter.newToken", true).commit();
        // Merging b, c, c and an empty string into a,b, adds c once and drops the empty entry, and
        // newToken true in the reply clears the flag.
        service.checkResult("{\"time\":1,\"newToken\":true,\"fcmTokens\":[\"b\",\"c\",\"c\",\"\"]}", new JSONObject());
        assertEquals("a,b,c,", Host.prefs().getString("flutter.updateMapFcmTokens", null));
        assertFalse(Host.prefs().getBoolean("flutter.newToken", true));

        MainActivity.callApiRequest("deleteGcmToken", "{\"userId\":\"carl\",\"serialNo\":\"carl-phone\"}");
        // A fresh token t2 is registered, so the sign-out below shows as its absence.
        MainActivity.callApiRequest("putGcmToken", "{\"userId\":\"carl\",\"serialNo\":\"carl-phone\",\"token\":\"t2\"}");
        // deviceAvailable false makes the service sign the device out, which removes the token at
        // the backend.
        service.checkResult("{\"time\":2,\"deviceAvailable\":false}", new JSONObject());
        Host.await("signed out by the app", () -> {
            try {
                return !Host.device("carl/carl-phone").has("token");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void onlySuccessfulRepliesAreApplied() throws Exception {
        LocationService service = start(new Intent().putExtra("email", "carl@example.com")).get();
        String tokens = ",\"newToken\":true,\"fcmTokens\":[\"x\"]}";
        // success false, a result other than true, and an empty reply are each refused, so the
        // token list stays unset.
        String[] refused = {"{\"success\":false,\"time\":1" + tokens, "{\"result\":\"ok\"" + tokens, ""};
        for (String reply : refused) {
            service.checkResult(reply, new JSONObject());
            assertNull(reply, Host.prefs().getString("flutter.updateMapFcmTokens", null));
        }
        // result true is accepted, and its fcmTokens are stored as x,.
        service.checkResult("{\"result\":\"true\"" + tokens, new JSONObject());
        assertEquals("x,", Host.prefs().getString("flutter.updateMapFcmTokens", null));
        // A reply with neither success nor result is also applied, appending y.
        service.checkResult("{\"deviceAvailable\":true,\"newToken\":true,\"fcmTokens\":[\"y\"]}", new JSONObject());
        assertEquals("x,y,", Host.prefs().getString("flutter.updateMapFcmTokens", null));
    }

    @Test
    public void theBackgroundSharingAlertShowsAfter48HoursWithoutWakeUp() throws Exception {
        // 47 hours since the last service run is under the 48-hour limit, so no alert.
        Host.prefs().edit().putLong("flutter.serviceRunTime", System.currentTimeMillis() - 47 * 3600_000L)
                .putBoolean("flutter.wakeUp", false).putString("flutter.email", "c").commit();
        start(new Intent().putExtra("email", "carl@example.com"));
        assertFalse(Host.prefs().getBoolean("flutter.showPersistentAlert", false));

        // 49 hours, but wakeUp is already on, so still no alert.
        Host.prefs().edit().putLong("flutter.serviceRunTime", System.currentTimeMillis() - 49 * 3600_000L)
                .putBoolean("flutter.wakeUp", true).commit();
        start(new Intent().putExtra("email", "carl@example.com"));
        assertFalse(Host.prefs().getBoolean("flutter.showPersistentAlert", false));

        // 49 hours with wakeUp off raises the alert, which carries three actions.
        Host.prefs().edit().putLong("flutter.serviceRunTime", System.currentTimeMillis() - 49 * 3600_000L)
                .putBoolean("flutter.wakeUp", false).commit();
        start(new Intent().putExtra("email", "carl@example.com"));
        assertTrue(Host.prefs().getBoolean("flutter.showPersistentAlert", false));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification alert = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> n.actions != null).findFirst().get();
        assertEquals(3, alert.actions.length);

        // The alert's NO and YES, as the user taps them.
        Intent no = shadowOf(alert.actions[1].actionIntent).getSavedIntent();
        Robolectric.buildService(SettingsService.class, no).create().startCommand(0, 1);
        assertFalse(Host.prefs().getBoolean("flutter.showPersistentAlert", true));
        assertFalse(Host.prefs().getBoolean("flutter.wakeUp", true));
        assertNull(shadowOf(notifications).getNotification(no.getIntExtra("ID", 0)));
        // The flag is set again and the started-service record cleared, so YES is seen to clear it
        // and the next started service is the one YES starts.
        Host.prefs().edit().putBoolean("flutter.showPersistentAlert", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildService(SettingsService.class, shadowOf(alert.actions[0].actionIntent).getSavedIntent())
                .create().startCommand(0, 1);
        assertFalse(Host.prefs().getBoolean("flutter.showPersistentAlert", true));
        assertTrue(Host.prefs().getBoolean("flutter.wakeUp", false));
        assertEquals(PersistentNotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
