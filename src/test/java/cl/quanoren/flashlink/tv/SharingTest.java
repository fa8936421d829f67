package cl.quanoren.flashlink.tv;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cl.quanoren.flashlink.stubs.AndroidHost;
import cl.quanoren.flashlink.stubs.RoomServer;

/** What every share test needs: the room stand-in, the app opened by the host, and the diagnostics server. */
@RunWith(RobolectricTestRunner.class)
public abstract class SharingTest {
    static RoomServer rooms;
    AndroidHost host;

    @Before public void open() throws Exception {
        if (rooms == null) rooms = new RoomServer("https://web.example");
        rooms.allowOrigin("https://web.example");
        System.setProperty("flashlink.room.base", rooms.base());
        host = new AndroidHost();
    }

    @After public void close() throws Exception {
        if (ShareService.isSharing() && "DETENER".contentEquals(host.button().getText())) host.press();
        host.await(() -> !ShareService.isSharing(), 10_000);
    }

    void await(BooleanSupplier condition) throws Exception { assertTrue(host.texts() + " " + diagnostics(), host.await(condition, 15_000)); }
    interface Check { boolean test(JSONObject snapshot) throws Exception; }
    /** Waits until the diagnostics snapshot passes the check. */
    void awaitDiagnostics(Check check) throws Exception { await(() -> { try { return check.test(diagnostics()); } catch (Exception e) { return false; } }); }
    boolean shows(String text) { return host.texts().contains(text); }

    /** Presses the button with audio granted and the consent accepted; returns the code shown. */
    String share() throws Exception {
        host.grantAudio(); host.press(); host.answerConsent(true);
        await(() -> shows("Tu código es"));
        return host.texts().get(2);
    }

    /** Shares and connects a viewer through the room stand-in. */
    Viewer connect() throws Exception {
        Viewer viewer = new Viewer(rooms.base(), share());
        viewer.answer(viewer.take("offer"));
        await(() -> shows("La otra persona ya está viendo"));
        return viewer;
    }

    /** A request to the diagnostics server, with an Origin header unless origin is null. */
    static HttpURLConnection diagnosticsRequest(String method, String path, JSONObject body, String origin) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:47831" + path).openConnection();
        c.setRequestMethod(method);
        if (origin != null) c.setRequestProperty("Origin", origin);
        if (body != null) { c.setDoOutput(true); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        return c;
    }
    static JSONObject json(HttpURLConnection c) throws Exception { try (InputStream in = c.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); } }
    static JSONObject diagnostics(String method, String path, JSONObject body) throws Exception { return json(diagnosticsRequest(method, path, body, null)); }
    static JSONObject diagnostics() throws Exception { return diagnostics("GET", "/", null); }
}
