/*
 * Derives per-session values from an id by hashing it with SHA-256 under distinct text prefixes.
 * The same id always yields the same 32-byte secret, and owner and viewer get separate values.
 */
package cl.quanoren.flashlink.tv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class WatchSession {
    private WatchSession() {}

    public static byte[] secret(String id) throws Exception {
        return digest("flashlink-watch/session/" + id);
    }

    /**
     * Keeps only the first 4 digest bytes; viewerPid does the same under its own prefix.
     */
    public static byte[] ownerPid(String id) throws Exception {
        return slice(digest("flashlink-watch/owner/" + id), 4);
    }

    public static byte[] viewerPid(String id) throws Exception {
        return slice(digest("flashlink-watch/viewer/" + id), 4);
    }

    private static byte[] digest(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] slice(byte[] value, int length) {
        byte[] result = new byte[length];
        System.arraycopy(value, 0, result, 0, length);
        return result;
    }
}
