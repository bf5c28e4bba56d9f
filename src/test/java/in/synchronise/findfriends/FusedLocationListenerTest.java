/*
 * Checks, under Robolectric, the round logic of FusedLocationListener: each getLocation call opens
 * a round in which the tests expect one answer, either the first fix with a new time, from the GPS
 * provider or from handleNetworkLocation, or a single fallback when no new fix comes. The GPS side
 * is driven through the shadow LocationManager, and the fused side by calling
 * handleNetworkLocation and handleNetworkFailure directly. Every callback lands in one list, whose
 * size counts the answers.
 */
package in.synchronise.findfriends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FusedLocationListenerTest {

    @Before
    public void setUp() throws Exception {
        // Host.setUp resets MainActivity's static listener fields and WorkManager, and signIn
        // grants the location permissions before any request is made.
        Host.setUp();
        Host.signIn("lee", "lee-phone");
    }

    /**
     * Builds a GPS fix whose latitude tags it for the assertions and whose time decides, in the
     * second test, whether a repeated fix counts as new; longitude is fixed at 1.
     */
    private static Location fix(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(1);
        location.setTime(time);
        return location;
    }

    /**
     * A location is added as is and a failure as null, so received.size() counts answers of either
     * kind; the CopyOnWriteArrayList lets Host.await poll the list while a callback adds to it.
     */
    private static FusedLocationListener listener(List<Location> received) {
        return new FusedLocationListener(RuntimeEnvironment.getApplication(),
                new FusedLocationListener.LocationListenerInterface() {
                    @Override
                    public void onReceiveLocation(Location location) {
                        received.add(location);
                    }

                    @Override
                    public void onFailedGetLocation() {
                        received.add(null);
                    }
                }, "test");
    }

    @Test
    public void aGpsFixWinsTheRoundAndIsReportedOnce() throws Exception {
        List<Location> received = new CopyOnWriteArrayList<>();
        FusedLocationListener listener = listener(received);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With GPS enabled, the shadow delivers simulateLocation to the request that getLocation
        // registered.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        listener.getLocation();
        shadowOf(locationManager).simulateLocation(fix(10, 1000));
        // Idling the main looper runs the queued location callback, so the fix at latitude 10 is
        // reported before the fused fix arrives.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The fused side answers later in the same round: it is not reported again.
        listener.handleNetworkLocation(fix(20, 2000));
        assertEquals(1, received.size());
        assertEquals(10, received.get(0).getLatitude(), 0);

        // The next round reports only a fix with a new time.
        listener.getLocation();
        // Time 3000 differs from the last reported 1000, so this fused fix becomes the second
        // answer.
        listener.handleNetworkLocation(fix(30, 3000));
        assertEquals(2, received.size());
        assertEquals(30, received.get(1).getLatitude(), 0);
        listener.cleanup();
    }

    @Test
    public void aRoundWithoutANewFixFallsBackOnce() throws Exception {
        List<Location> received = new CopyOnWriteArrayList<>();
        FusedLocationListener listener = listener(received);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        listener.getLocation();
        shadowOf(locationManager).simulateLocation(fix(10, 1000));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The next round's GPS fix is the same one and the fused request fails: the fallback runs.
        listener.getLocation();
        // Same latitude and time 1000 as the first round's fix, so this GPS answer does not end
        // the round.
        shadowOf(locationManager).simulateLocation(fix(10, 1000));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        listener.handleNetworkFailure(new Exception("no fused location"));
        // The count reaches 2, the first round's fix plus the fallback's answer, which comes later
        // and so is polled for.
        Host.await("fallback answer", () -> received.size() == 2);
        // A later finish of the same round, as the 15 s timer's, starts no second fallback.
        listener.handleNetworkFailure(new Exception("cancelled"));
        // The pause and idle give any second fallback time to run before the count is checked.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        listener.cleanup();
    }
}
