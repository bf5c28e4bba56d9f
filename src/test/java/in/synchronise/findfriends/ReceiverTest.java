package in.synchronise.findfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    private boolean alarmSet() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm() != null;
    }

    @Test
    public void bootSchedulesTheWorkAndTheBackupAlarm() throws Exception {
        Host.signIn("kim", "kim-phone");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.await("work scheduled", () -> {
            try {
                return !work("getlocation").isEmpty() && alarmSet();
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(1, work("rgetlocationonetime").size());
    }

    @Test
    public void anAppActionFromAnotherPackageIsIgnored() throws Exception {
        Host.signIn("kim", "kim-phone");
        new Receiver().process(app, new Intent("in.synchronise.findfriends.ALARM_TRIGGER").setPackage("com.example.other"));
        assertTrue(work("getlocation").isEmpty());
        new Receiver().process(app, new Intent("in.synchronise.findfriends.ALARM_TRIGGER"));
        assertEquals(1, work("rgetlocationonetime").size());
        assertTrue(alarmSet());
    }

    @Test
    public void withoutAUserNothingIsScheduled() throws Exception {
        new Receiver().process(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(work("getlocation").isEmpty());
        assertTrue(work("rgetlocationonetime").isEmpty());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
