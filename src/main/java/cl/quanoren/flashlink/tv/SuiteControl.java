/*
 * Frames a JSON message as a fixed ASCII prefix followed by its UTF-8 text, capping the text at
 * 4096 bytes, and unframes it again.
 */
package cl.quanoren.flashlink.tv;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class SuiteControl {
    static final String VERSION = "3.6.0";
    private static final byte[] PREFIX = "FLX3CAP1".getBytes(StandardCharsets.US_ASCII);

    static byte[] encode(JSONObject message) {
        byte[] json = message.toString().getBytes(StandardCharsets.UTF_8);
        if (json.length > 4096) {
            throw new IllegalArgumentException("capability payload too large");
        }
        // copyOf sizes the output to prefix plus payload with the prefix already in place, so a
        // 10-byte JSON gives an 18-byte array.
        byte[] out = Arrays.copyOf(PREFIX, PREFIX.length + json.length);
        System.arraycopy(json, 0, out, PREFIX.length, json.length);
        return out;
    }

    static JSONObject decode(byte[] value) throws Exception {
        // Input no longer than the prefix, or past the cap, yields null; an invalid JSON body
        // after a matching prefix throws instead.
        if (value.length <= PREFIX.length || value.length > PREFIX.length + 4096) {
            return null;
        }
        for (int i = 0; i < PREFIX.length; i++) {
            if (value[i] != PREFIX[i]) {
                return null;
            }
        }
        return new JSONObject(new String(value, PREFIX.length, value.length - PREFIX.length, StandardCharsets.UTF_8));
    }
}
