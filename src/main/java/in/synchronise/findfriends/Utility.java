/*
 * Provides static helpers for PNG bitmap bytes, UTF-8 decoding, and for encrypting short strings
 * into SharedPreferences with an AES-GCM key that the Android keystore holds under the alias
 * storeKeys. storeToKeyStore and readFromKeyStore both get the key through getKeyStoreSecretKey,
 * which creates it on first use. The ciphertext and its IV are stored Base64-encoded under
 * flutter.<udid> and flutter.<udid>iv, so a read needs both entries from an earlier store made
 * with the same key.
 */
package in.synchronise.findfriends;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Utility {
    /**
     * Creates the AES key inside the keystore for GCM with no padding, allowed to encrypt and
     * decrypt, and sets flutter.keyUpdate to 0 whenever a new key is made. On failure it returns
     * null, which both callers treat as having no key.
     */
    private static SecretKey generateSecretKey(String elementName) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(elementName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).build());
            App.getSharedPreferences().edit().putInt("flutter.keyUpdate", 0).apply();
            return keyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * PNG is lossless, so the quality argument 0 has no effect; a null bitmap gives an empty
     * array.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        }
        return stream.toByteArray();
    }

    /**
     * decodeByteArray also returns null when the bytes cannot be decoded, so callers get null in
     * both cases.
     */
    public static Bitmap getImage(byte[] bytes) {
        if (bytes != null) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            return null;
        }
    }

    private static SecretKey getKeyStoreSecretKey(String elementName) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) is the initialisation the AndroidKeyStore provider needs, since it reads
            // from no input stream.
            keyStore.load(null);
            if (keyStore.containsAlias(elementName)) {
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(elementName, null);
                return secretKeyEntry.getSecretKey();
            } else {
                return generateSecretKey(elementName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getString(byte[] bytes) {
        if (bytes != null) {
            return new String(bytes, StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }

    /**
     * Undoes storeToKeyStore: decodes the stored IV, expects a 128-bit GCM tag and decrypts.
     * doFinal throws when the tag does not match the data or key. Any failure, including having no
     * key, returns an empty string, never null.
     */
    public static String readFromKeyStore(String udid) {
        try {
            SecretKey secretKey = getKeyStoreSecretKey("storeKeys");
            if (secretKey != null) {
                String encryptedData = App.getSharedPreferences().getString("flutter." + udid, "");
                String ivValue = App.getSharedPreferences().getString("flutter." + udid + "iv", "");
                GCMParameterSpec spec = new GCMParameterSpec(128, Base64.decode(ivValue, Base64.DEFAULT));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
                return new String(cipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT)), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void storeToKeyStore(String data, String udid) {
        try {
            SecretKey secretKey = getKeyStoreSecretKey("storeKeys");
            if (secretKey != null) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Initialising without parameters lets the provider choose a fresh IV on each
                // call; getIV returns it, and decryption needs it saved.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] iv = cipher.getIV();
                byte[] encryptedBuffer = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
                // Ciphertext and IV go out in two separate asynchronous apply calls, one per
                // preference key.
                App.getSharedPreferences().edit().putString("flutter." + udid, Base64.encodeToString(encryptedBuffer, Base64.DEFAULT)).apply();
                App.getSharedPreferences().edit().putString("flutter." + udid + "iv", Base64.encodeToString(iv, Base64.DEFAULT)).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
