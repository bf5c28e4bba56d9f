package in.synchronise.findfriends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void aStoredSecretReadsBackAndANewKeyResetsKeyUpdate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry("storeKeys");
        Host.prefs().edit().putInt("flutter.keyUpdate", 7).commit();
        Utility.storeToKeyStore("pässword", "account");
        assertTrue(Host.prefs().getString("flutter.account", "").length() > 0);
        assertEquals("pässword", Utility.readFromKeyStore("account"));
        assertEquals(0, Host.prefs().getInt("flutter.keyUpdate", -1));
        assertEquals("", Utility.readFromKeyStore("neverStored"));
    }

    @Test
    public void bitmapsAndTextRoundTrip() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, Color.RED);
        Bitmap back = Utility.getImage(Utility.getBytes(bitmap));
        assertEquals(3, back.getWidth());
        assertEquals(Color.RED, back.getPixel(1, 1));
        assertArrayEquals(new byte[0], Utility.getBytes(null));
        assertNull(Utility.getImage(null));
        assertEquals("héllo", Utility.getString("héllo".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void theGmsLoggerHolderLoads() throws Exception {
        assertEquals("model.ModelFileHelper", Class.forName("model.ModelFileHelper").getName());
    }
}
