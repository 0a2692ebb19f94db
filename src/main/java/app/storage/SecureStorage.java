package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted values in the app's default SharedPreferences, under the caller's own key: each value
 * is AES/GCM-encrypted and stored as Base64 text (never JSON text, so plain readers of the same
 * preferences see no object). The AES key is made on first use and kept in a private preferences
 * file of its own.
 */
public class SecureStorage {

    private static final String KEY_FILE = "SecureStorageKey";
    private static final String KEY_NAME = "aesKey";
    private static final int IV_LENGTH = 12;

    private final SharedPreferences prefs;
    private final SecretKeySpec key;

    public SecureStorage(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences keyPrefs = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
        String encodedKey = keyPrefs.getString(KEY_NAME, null);
        if (encodedKey == null) {
            byte[] raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            encodedKey = Base64.encodeToString(raw, Base64.NO_WRAP);
            keyPrefs.edit().putString(KEY_NAME, encodedKey).commit();
        }
        this.key = new SecretKeySpec(Base64.decode(encodedKey, Base64.NO_WRAP), "AES");
    }

    /** Stores {@code value} encrypted; null removes the key. */
    public void putString(String name, String value) {
        if (value == null) {
            prefs.edit().remove(name).apply();
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            prefs.edit().putString(name, Base64.encodeToString(out, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            throw new IllegalStateException("Could not encrypt " + name, e);
        }
    }

    /** The decrypted value, or {@code def} when there is none or it cannot be decrypted. */
    public String getString(String name, String def) {
        String stored = prefs.getString(name, null);
        if (stored == null) {
            return def;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return def;
        }
    }
}
