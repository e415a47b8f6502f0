/*
 * Builds a Hawk-style Authorization header from a timestamp taken from the server-adjusted clock,
 * a random nonce and an optional payload hash. It signs these with an HMAC over a newline-joined
 * string that also holds the request's method, path, host and port. The clock offset is static, so
 * all instances share it, and syncClock sets it from a server time.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;

/**
 * Hawk credentials: makes the Authorization header of a request, with the clock synced to the
 * server's.
 */
class HawkCredentials {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Volatile so that an offset written on one thread is seen by requests signed on others. It is
     * zero until the first sync.
     */
    private static volatile long clockOffset;

    enum HashAlgorithm {
        HMAC_SHA256("HmacSHA256", "SHA-256");

        final String macName;
        final String hashName;

        HashAlgorithm(String macName, String hashName) {
            this.macName = macName;
            this.hashName = hashName;
        }
    }

    private final String id;
    private final String key;
    private final HashAlgorithm algorithm;
    private final SecureRandom random = new SecureRandom();

    HawkCredentials(String id, String key, HashAlgorithm algorithm) {
        this.id = id;
        this.key = key;
        this.algorithm = algorithm;
    }

    /**
     * Keeps the offset of the server's clock, in milliseconds, from this device's.
     */
    static void syncClock(long serverMillis) {
        // Example: a server time of 1,000,500 against a device time of 1,000,000 gives an offset
        // of 500, which now adds back.
        clockOffset = serverMillis - System.currentTimeMillis();
    }

    /**
     * Milliseconds on the server's clock.
     */
    static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /**
     * The header for the request; with a payload, its hash is signed too.
     */
    String createHeader(URL url, String method, @Nullable String contentType, @Nullable String ext, @Nullable Buffer payload) {
        try {
            // The timestamp is in seconds, not milliseconds.
            String ts = Long.toString(now() / 1000);
            // Six random bytes encode to exactly eight base64 characters, with no padding.
            byte[] nonceBytes = new byte[6];
            random.nextBytes(nonceBytes);
            String nonce = base64(nonceBytes);
            String hash = null;
            if (payload != null) {
                MessageDigest digest = MessageDigest.getInstance(algorithm.hashName);
                digest.update(("hawk.1.payload\n" + (contentType == null ? "" : contentType) + "\n").getBytes(UTF_8));
                // readByteArray drains the okio Buffer, so the payload is empty afterwards.
                digest.update(payload.readByteArray());
                // digest(input) adds the trailing newline before finishing the hash.
                hash = base64(digest.digest("\n".getBytes(UTF_8)));
            }
            // getFile keeps the query string, so "/a?b=1" is signed whole, and an empty path
            // becomes "/".
            String resource = url.getFile().isEmpty() ? "/" : url.getFile();
            // Without an explicit port the scheme's default is used, e.g. 443 for https.
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            // An absent hash or ext still leaves its empty line, so every field keeps its
            // position.
            String normalized = "hawk.1.header\n" + ts + "\n" + nonce + "\n" + method.toUpperCase() + "\n" + resource + "\n"
                    + url.getHost().toLowerCase() + "\n" + port + "\n" + (hash == null ? "" : hash) + "\n"
                    + (ext == null ? "" : ext) + "\n";
            Mac mac = Mac.getInstance(algorithm.macName);
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), algorithm.macName));
            return "Hawk id=\"" + id + "\", ts=\"" + ts + "\", nonce=\"" + nonce + "\""
                    + (hash == null ? "" : ", hash=\"" + hash + "\"")
                    + (ext == null ? "" : ", ext=\"" + ext + "\"")
                    + ", mac=\"" + base64(mac.doFinal(normalized.getBytes(UTF_8))) + "\"";
        } catch (GeneralSecurityException e) {
            // Missing algorithms are rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
