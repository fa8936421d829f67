/*
 * Talks to a room signalling HTTP API: it creates a room to get a code and an owner token,
 * long-polls for messages after a cursor, posts signals addressed to the viewer, and revokes the
 * room. Every call goes through one request helper, which sends JSON with an optional bearer
 * token, reads the whole body and throws with the server's error field on a non-2xx status. HTTPS
 * connections use a socket factory built once from two certificates bundled as raw resources, then
 * cached in a static field.
 */
package cl.quanoren.flashlink.tv;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoomApi {
    private static final String BASE = "https://rooms.example/api/watch";
    private static final String ORIGIN = "https://web.example";

    /**
     * code appears in every room URL, and token is sent as the bearer token on every later call
     * for that room.
     */
    static final class Room {
        final String code, token;
        Room(String code, String token) { this.code = code; this.token = token; }
    }

    /**
     * Throws a JSONException if the response lacks code or ownerToken.
     */
    static Room create(Context context) throws Exception {
        JSONObject response = request(context, "POST", "/rooms", null, null);
        return new Room(response.getString("code"), response.getString("ownerToken"));
    }

    /**
     * Asks the server to hold the request for up to 15 s, and the 20 s read timeout leaves margin
     * beyond that; after is passed through unchanged as the cursor.
     */
    static JSONArray signals(Context context, Room room, long after) throws Exception {
        JSONObject response = request(context, "GET",
                "/rooms/" + room.code + "/signals?after=" + after + "&wait=15000", room.token, null, 20000);
        return response.getJSONArray("messages");
    }

    /**
     * Always addressed to the viewer, with the payload nested under payload as given.
     */
    static void signal(Context context, Room room, String type, JSONObject payload) throws Exception {
        JSONObject body = new JSONObject();
        body.put("to", "viewer");
        body.put("type", type);
        body.put("payload", payload);
        request(context, "POST", "/rooms/" + room.code + "/signals", room.token, body);
    }

    /**
     * Failures are swallowed, so this method never throws.
     */
    static void revoke(Context context, Room room) {
        try { request(context, "POST", "/rooms/" + room.code + "/revoke", room.token, null); }
        catch (Exception ignored) {}
    }

    /**
     * Ordinary calls use an 8 s read timeout.
     */
    private static JSONObject request(Context context, String method, String path, String token, JSONObject body) throws Exception {
        return request(context, method, path, token, body, 8000);
    }

    private static JSONObject request(Context context, String method, String path, String token,
            JSONObject body, int readTimeout) throws Exception {
        // The system property flashlink.room.base points the calls at another server.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("flashlink.room.base", BASE) + path).openConnection();
        // Only HTTPS connections get the bundled-root factory.
        if (connection instanceof HttpsURLConnection)
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory(context));
        connection.setRequestMethod(method); connection.setConnectTimeout(8000); connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Origin", ORIGIN);
        // token is null only for room creation.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length streaming needs the exact byte count, so the UTF-8 byte length is used
            // rather than the string length.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
        }
        int code = connection.getResponseCode();
        // Error responses are read from the error stream so the server's message can be shown;
        // when that stream is null, the body stays empty.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        StringBuilder text = new StringBuilder();
        if (stream != null) try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            // Line breaks are dropped while joining, and JSON parsing does not depend on them.
            for (String line; (line = reader.readLine()) != null; ) text.append(line);
        }
        // An empty body becomes an empty object, and a body that is not JSON throws a
        // JSONException.
        JSONObject json = text.length() == 0 ? new JSONObject() : new JSONObject(text.toString());
        if (code < 200 || code >= 300) {
            connection.disconnect();
            // The message is the error field, or for example Error 404 when that field is absent.
            throw new Exception(json.optString("error", "Error " + code));
        }
        return json;
    }

    /**
     * Volatile so that the double-checked lazy initialisation below publishes a fully built
     * factory.
     */
    private static volatile SSLSocketFactory legacySocketFactory;
    // Trusts only the root certificates bundled as raw resources
    private static SSLSocketFactory socketFactory(Context context) throws Exception {
        SSLSocketFactory current = legacySocketFactory; if (current != null) return current;
        synchronized (RoomApi.class) {
            // Checked again under the lock so that only one thread builds the factory.
            if (legacySocketFactory == null) {
                CertificateFactory certificates = CertificateFactory.getInstance("X.509");
                // Loading with null creates an empty in-memory store that will hold only the two
                // anchors added below.
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType()); store.load(null, null);
                addAnchor(context, certificates, store, "isrgrootx1");
                addAnchor(context, certificates, store, "isrgrootyr");
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, trust.getTrustManagers(), null);
                legacySocketFactory = tls.getSocketFactory();
            }
            return legacySocketFactory;
        }
    }

    private static void addAnchor(Context context, CertificateFactory factory, KeyStore store, String name) throws Exception {
        // Looks the resource up by name at runtime; an id of 0 means it is absent, and setup then
        // fails with a message naming it.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) throw new Exception("Falta certificado " + name);
        try (InputStream stream = context.getResources().openRawResource(id)) {
            // The resource name is used as the entry alias.
            store.setCertificateEntry(name, factory.generateCertificate(stream));
        }
    }
}
