package in.synchronise.findfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistentNotificationServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static PersistentNotificationService start(Intent intent) {
        return Robolectric.buildService(PersistentNotificationService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void startedItStaysInTheForeground() {
        PersistentNotificationService service = start(new Intent());
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopServiceStopsIt() {
        assertTrue(shadowOf(start(new Intent().putExtra("stop_service", true))).isStoppedBySelf());
    }

    @Test
    public void checkWakeUpStopsItOnlyWhenWakeUpIsOff() {
        Host.prefs().edit().putBoolean("flutter.wakeUp", false).commit();
        assertTrue(shadowOf(start(new Intent().putExtra("check_wake_up", true))).isStoppedBySelf());
        Host.prefs().edit().putBoolean("flutter.wakeUp", true).commit();
        assertFalse(shadowOf(start(new Intent().putExtra("check_wake_up", true))).isStoppedBySelf());
    }
}
