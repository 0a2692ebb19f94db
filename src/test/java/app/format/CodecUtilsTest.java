/*
 * Tests CodecUtils: a round trip of AES/CBC encryption with a fresh key, and parsing durations
 * with a unit suffix into milliseconds.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CodecUtilsTest {
    @Test
    public void encryptedStringCarriesItsIvAndDecryptsBack() throws Throwable {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        // A new random 128-bit key each run, so the sealed text differs between runs.
        SecretKey key = generator.generateKey();
        String algo = "AES/CBC/PKCS5Padding";
        String sealed = CodecUtils.encryptString(key, "member 1234", "UTF-8", algo);
        assertNotEquals("member 1234", sealed);
        // Decryption is given only the key, charset and algorithm, so the IV must travel inside
        // the sealed string.
        assertEquals("member 1234", CodecUtils.decryptString(key, sealed, "UTF-8", algo));
    }

    @Test
    public void durationsCarryTheirUnit() {
        // "1.5s" gives 1.5 × 1000 = 1500 ms; "2mi" gives 2 × 60000 = 120000 ms; text with no known
        // unit gives 0.
        assertEquals(1500, CodecUtils.parseDuration("1.5s"));
        assertEquals(120000, CodecUtils.parseDuration("2mi"));
        assertEquals(0, CodecUtils.parseDuration("soon"));
    }
}
