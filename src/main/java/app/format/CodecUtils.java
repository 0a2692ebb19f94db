/*
 * Static helpers for building query strings, measuring great-circle distance, parsing duration
 * strings and encrypting strings to Base64. encryptString runs a Cipher through encryptBytes, puts
 * a packPayload header holding the IV in front of the ciphertext, then Base64-encodes the result.
 * decryptString reverses this: it decodes the Base64, unpackPayload splits off the header, and
 * decryptBytes starts the cipher with the stored IV when there is one. encryptAes is separate and
 * writes bare ciphertext with no header. Listed checked crypto exceptions are swallowed and give
 * null.
 */
package app.format;

import android.util.Base64;

import androidx.core.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CodecUtils {
    /**
     * Returns baseUrl unchanged when params is null or empty; otherwise appends each key and value
     * with URLEncoder using the platform default charset, in the map's key order, e.g. base "h"
     * with {a:"1 2"} gives "h?a=1+2".
     */
    public static String buildUrl(String baseUrl, Map<String, String> params) {
        if (baseUrl == null) {
            return null;
        }
        if (params != null && params.size() != 0) {
            StringBuilder url = new StringBuilder(baseUrl + "?");
            for (String k : params.keySet()) {
                url.append(
                        URLEncoder.encode(k) + "=" + URLEncoder.encode(params.get(k)) + "&"
                );
            }
            // The loop always ends with '&', and at least one pair was appended, so dropping the
            // last character removes just that separator.
            return url.subSequence(0, url.length() - 1).toString();
        }
        return baseUrl;
    }

    /**
     * Degrees to radians, e.g. 180 gives π.
     */
    private static double toRadians(Double value) {
        return (value * Math.PI) / 180;
    }

    /**
     * Haversine formula: a is the squared half-chord between the points and c is their angular
     * distance in radians, so the result is in whatever unit r uses.
     */
    private static double haversine(double r, double lat1, double lng1, double lat2, double lng2) {
        double l = toRadians(lat2 - lat1);
        double g = toRadians(lng2 - lng1);
        double rLat1 = toRadians(lat1);
        double rLat2 = toRadians(lat2);

        double a1 = Math.sin(l / 2);
        double a2 = Math.sin(g / 2);
        double a = a1 * a1 + a2 * a2 * Math.cos(rLat1) * Math.cos(rLat2);

        // atan2(√a, √(1−a)) equals 2·asin(√a) for a in [0,1].
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return r * c;
    }

    public static double distanceMeters(double lat1, double long1, double lat2, double long2) {
        // Mean Earth radius in meters; one degree of latitude at the same longitude gives
        // 6371000·π/180 ≈ 111195 m.
        double r = 6371000;
        return haversine(r, lat1, long1, lat2, long2);
    }

    /**
     * Converts a number with a unit suffix to milliseconds, e.g. "1.5s" gives 1500, "2mi" gives
     * 120000 and "90" gives 90000. replace strips every occurrence of the suffix. Any exception,
     * including null input or unparsable text, gives 0. intValue truncates the fraction and clamps
     * past Integer.MAX_VALUE, so "25d" (2,160,000,000 ms) becomes 2,147,483,647.
     */
    public static int parseDuration(String duration) {
        try {
            Double result;
            // "ms" must be checked before "s" because "5ms" also ends with "s".
            if (duration.endsWith("ms")) {
                result = Double.parseDouble(duration.replace("ms", ""));
            } else if (duration.endsWith("s")) {
                result = Double.parseDouble(duration.replace("s", "")) * 1000;
            } else if (duration.endsWith("mi")) {
                result = Double.parseDouble(duration.replace("mi", "")) * 1 * 60 * 1000;
            } else if (duration.endsWith("hr")) {
                result = Double.parseDouble(duration.replace("hr", "")) * 1 * 60 * 1 * 60 * 1000;
            } else if (duration.endsWith("d")) {
                result =
                        Double
                                .parseDouble(duration.replace("d", ""))
                        * 1
                                * 60
                                * 1
                                * 60
                                * 1
                                * 24
                                * 1000;
            } else if (duration.endsWith("w")) {
                result =
                        Double
                                .parseDouble(duration.replace("w", ""))
                        * 1
                                * 60
                                * 1
                                * 60
                                * 1
                                * 24
                                * 1
                                * 7
                                * 1000;
            } else {
                // With no recognised suffix the number is taken as seconds.
                result = Double.parseDouble(duration) * 1000;
            }
            return result.intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns a new array holding a's bytes followed by b's.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] packPayload(byte[] data) {
        // Builds a payload header
        //   Marker: byte = 0x79
        //   Version: byte = 0x01
        //   IV Byte Length: int
        //   IV: byte[IV Length]
        int dataLen = data == null ? 0 : data.length;
        // The header is 6 bytes (1 marker + 1 version + 4 length), so a 16-byte IV yields 22
        // bytes. A null IV writes length 0 and no IV bytes.
        ByteBuffer b = ByteBuffer.allocate(dataLen + 1 + 1 + 4);
        b.put((byte) 0x79);
        b.put((byte) 0x01);
        // ByteBuffer writes the int big-endian, and unpackPayload reads it back the same way.
        b.putInt(dataLen);
        if (data != null) {
            b.put(data);
        }
        return b.array();
    }

    /**
     * Returns (IV or null, ciphertext), or null when the payload is missing, is too short, or has
     * the wrong marker or version.
     */
    private static Pair<byte[], byte[]> unpackPayload(byte[] payload) {
        // Parses a payload built by packPayload followed by the encrypted data
        if (payload == null) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(payload);
        // Requires more than the 6 header bytes, so at least one byte must follow the header.
        if (payload.length <= 6) {
            return null;
        }

        // Marker byte
        if (b.get() != (byte) 0x79) {
            return null;
        }

        // Only version 1 is handled
        if (b.get() != (byte) 0x01) {
            return null;
        }

        // Load the initialization vector
        int ivLen = b.getInt();
        byte[] iVec = null;
        // A zero length leaves iVec null, which decryptBytes reads as "start the cipher without
        // parameters".
        if (ivLen > 0) {
            iVec = new byte[ivLen];
            b.get(iVec, 0, ivLen);
        }

        // Load the payload data
        byte[] data = new byte[payload.length - 1 - 1 - 4 - ivLen];
        b.get(data, 0, data.length);

        return new Pair<byte[], byte[]>(iVec, data);
    }

    /**
     * Returns null for null input, an unreadable header or any listed crypto or charset exception.
     * An IllegalArgumentException, which Base64.decode raises on malformed input, is rethrown as
     * CryptoException.
     */
    public static String decryptString(SecretKey key, String encBase64, String charset, String algo)
            throws CryptoException {
        if (encBase64 == null) {
            return null;
        }
        try {
            byte[] bytes = decryptBytes(key, Base64.decode(encBase64, Base64.DEFAULT), algo);
            if (bytes != null) {
                return new String(bytes, charset);
            }
        } catch (
                BadPaddingException
                | IllegalBlockSizeException
                | InvalidAlgorithmParameterException
                | NoSuchAlgorithmException
                | InvalidKeyException
                | NoSuchPaddingException
                | UnsupportedEncodingException ignored
        ) {

        } catch (IllegalArgumentException e) {
            throw new CryptoException("Encrypted String was not base64 encoded.", e);
        }
        return null;
    }

    /**
     * Extends Throwable directly, so it is checked and a catch of Exception will not catch it.
     */
    public static class CryptoException extends Throwable {

        public CryptoException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Base64.DEFAULT inserts line breaks into long output, and decryptString's DEFAULT decoding
     * accepts them. Null input or a listed exception gives null.
     */
    public static String encryptString(SecretKey key, String original, String charset, String algo) {
        try {
            if (original == null) {
                return null;
            }
            byte[] b = encryptBytes(key, original.getBytes(charset), algo);
            return Base64.encodeToString(b, Base64.DEFAULT);
        } catch (
                IllegalBlockSizeException
                | InvalidKeyException
                | BadPaddingException
                | NoSuchAlgorithmException
                | UnsupportedEncodingException
                | NoSuchPaddingException ignored) {
        }
        return null;
    }

    /**
     * algo must match the transformation used to encrypt. Returns null when unpackPayload rejects
     * the header.
     */
    private static byte[] decryptBytes(SecretKey key, byte[] data, String algo) throws
            BadPaddingException,
            IllegalBlockSizeException,
            InvalidAlgorithmParameterException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(algo);
        Pair<byte[], byte[]> unpacked = unpackPayload(data);
        if (unpacked != null) {
            if (unpacked.first == null) {
                // Used when the header carried a zero IV length.
                cipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(unpacked.first));
            }
            return cipher.doFinal(unpacked.second);
        } else {
            return null;
        }
    }

    private static byte[] encryptBytes(SecretKey key, byte[] bytes, String algo) throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher c = Cipher.getInstance(algo);
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = c.doFinal(bytes);
        // The IV is read after doFinal from the initialised cipher. getIV returns null when the
        // transformation uses no IV, and packPayload then records length 0.
        byte[] iVec = c.getIV();
        return concat(packPayload(iVec), encrypted);
    }

    /**
     * The key is the Base64 of raw AES key bytes. The result is bare ciphertext with no
     * packPayload header, unlike encryptString. Any exception, including a null value, gives null.
     */
    public static String encryptAes(String key, String value)
    {
        try
        {
            byte[] raw = Base64.decode(key, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES");
            SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] encrypted = cipher.doFinal(value.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
