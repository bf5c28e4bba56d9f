package in.synchronise.findfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationWorkerTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.signIn("dan", "dan-phone");
        // Without background permission the worker reports its state without a fix.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity.callApiRequest("putGcmToken", "{\"userId\":\"dan\",\"serialNo\":\"dan-phone\",\"token\":\"dan-token\"}");
    }

    private static ListenableWorker.Result run(Data input) throws Exception {
        return run(input, () -> { });
    }

    /** Runs the worker; whileRunning plays the device's part (a fix) before the result is awaited. */
    private static ListenableWorker.Result run(Data input, Runnable whileRunning) throws Exception {
        LocationWorker worker = TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), LocationWorker.class)
                .setInputData(input).build();
        ListenableFuture<ListenableWorker.Result> future = worker.startWork();
        whileRunning.run();
        Host.await("worker result", future::isDone);
        return future.get();
    }

    private static Data token(String fcmToken) {
        return new Data.Builder().putString("fcmToken", fcmToken).build();
    }

    @Test
    public void aRunReportsToTheApiAndCompletes() throws Exception {
        assertEquals(ListenableWorker.Result.success(), run(token("")));
        JSONObject device = Host.device("dan/dan-phone");
        assertTrue(device.has("battery"));
        assertFalse(device.getBoolean("locationPermission"));
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        assertTrue("backup alarm re-armed", shadowOf(alarms).getNextScheduledAlarm() != null);
    }

    @Test
    public void aQuickRunWithin60SecondsIsThrottled() throws Exception {
        Host.prefs().edit().putLong("flutter.time", System.currentTimeMillis() - 10_000).commit();
        String before = Host.device("dan/dan-phone").toString();
        assertEquals(ListenableWorker.Result.success(), run(token("force")));
        assertEquals("no report sent", before, Host.device("dan/dan-phone").toString());
    }

    @Test
    public void anOfflineRunEndsAtOnceWithSuccess() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String before = Host.device("dan/dan-phone").toString();
        assertEquals(ListenableWorker.Result.success(), run(token("")));
        assertEquals("no report sent", before, Host.device("dan/dan-phone").toString());
    }

    @Test
    public void noFcmTokenInputFails() throws Exception {
        assertEquals(ListenableWorker.Result.failure(), run(Data.EMPTY));
    }

    @Test
    public void theRequesterTokenComesBackAsAMapTokenAndHearsTheFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        assertEquals(ListenableWorker.Result.success(),
                run(token("erin-token"), () -> shadowOf(locationManager).simulateLocation(fix)));
        assertEquals("erin-token,", Host.prefs().getString("flutter.updateMapFcmTokens", ""));
        JSONObject push = null;
        JSONArray outbox = Host.state().getJSONArray("outbox");
        for (int i = 0; i < outbox.length(); i++) {
            if ("erin-token".equals(outbox.getJSONObject(i).getString("to"))) push = outbox.getJSONObject(i).getJSONObject("data");
        }
        assertEquals("update map", push.getString("message"));
        assertEquals("dan", push.getString("userId"));
        assertEquals("dan-phone", push.getString("serialNo"));
        assertNotNull("update map push to the requester", push);
        JSONObject item = new JSONObject(push.getString("Item"));
        assertEquals(52.52, item.getDouble("lat"), 0);
        assertEquals(13.4, item.getDouble("lng"), 0);
    }

    @Test
    public void devicesJsonCarriesTheTokenFlagsOnlyWhenAsked() throws Exception {
        Devices devices = new Devices();
        devices.setUserId("dan");
        devices.setBattery("80");
        JSONObject plain = devices.toJson();
        assertEquals(2, plain.length());
        JSONObject withRequester = devices.toJson(true, "erin-token");
        assertTrue(withRequester.getBoolean("newToken"));
        assertEquals("erin-token", withRequester.getString("requesterFcmToken"));
        JSONObject withoutRequester = devices.toJson(false, null);
        assertFalse(withoutRequester.getBoolean("newToken"));
        assertFalse(withoutRequester.has("requesterFcmToken"));
        assertFalse(withoutRequester.has("lat"));
    }
}
