/*
 * Runs ImageUploadService against the stub backend for a picked image and for a start without a
 * path. The outcome is read from the posted notification text, the backend's stored objects, the
 * flutter.profileUpdateFailed preference and, on failure, the event sent to the Dart side.
 */
package in.synchronise.findfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.signIn("mia", "mia-phone");
    }

    private static boolean posted(String text) {
        return Host.notification(text) != null;
    }

    @Test
    public void aPickedImageIsStoredAndTheProfileUpdated() throws Exception {
        File image = File.createTempFile("profile", ".png");
        // Eight bytes are written, so the backend's entry for the stored object must read 8.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4});
        Robolectric.buildService(ImageUploadService.class,
                new Intent().putExtra("path", image.getPath()).putExtra("page", "profile")).create().startCommand(0, 1);
        Host.await("upload finished", () -> posted("Image uploaded Successfully."));
        JSONObject objects = Host.state().getJSONObject("objects");
        // The asserted key holds the signed-in user mia and the page extra profile, with the
        // file's .png extension.
        assertEquals(8, objects.getInt("findfriends/Find Friends/mia/profile.png"));
        assertFalse(Host.prefs().getBoolean("flutter.profileUpdateFailed", true));
    }

    @Test
    public void aMissingPathFailsWithNotificationAndEvent() throws Exception {
        // The activity is set up and listened to before the service starts, so the failure event
        // has a listener to reach.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<JSONObject> events = Host.listen(activity);
        Robolectric.buildService(ImageUploadService.class, new Intent()).create().startCommand(0, 1);
        Host.await("failure event", () -> !events.isEmpty());
        assertEquals("profileUpdateFailed", events.get(0).getString("event"));
        assertTrue(Host.prefs().getBoolean("flutter.profileUpdateFailed", false));
        assertTrue(posted("Image upload failed. Please try again!"));
    }
}
