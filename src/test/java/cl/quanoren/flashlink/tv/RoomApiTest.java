/*
 * Tests how RoomApi.create reports failures, using local JDK HTTP and HTTPS servers that the
 * system property flashlink.room.base points it at. A plain HTTP server answers 409 with or
 * without an error body. An HTTPS server presents a freshly generated self-signed certificate that
 * the app must not accept.
 */
package cl.quanoren.flashlink.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomApiTest {
    /**
     * Sets the room base and calls create, returning the exception it throws; if create succeeds,
     * the test fails with an AssertionError.
     */
    private static Exception createFails(String base) {
        System.setProperty("flashlink.room.base", base);
        try { RoomApi.create(RuntimeEnvironment.getApplication()); } catch (Exception e) { return e; }
        throw new AssertionError("created a room at " + base);
    }

    @Test public void aRefusalCarriesTheServersErrorOrItsStatus() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().startsWith("/said") ? "{\"error\":\"sala llena\"}".getBytes(StandardCharsets.UTF_8) : new byte[0];
            // For the JDK server, a length of -1 means no body, so /silent answers with a bare
            // 409.
            exchange.sendResponseHeaders(409, body.length == 0 ? -1 : body.length); exchange.getResponseBody().write(body); exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A refusal with a JSON error body surfaces that error text; without a body, the
            // message is "Error" followed by the status.
            assertEquals("sala llena", createFails(base + "/said").getMessage());
            assertEquals("Error 409", createFails(base + "/silent").getMessage());
        } finally { server.stop(0); }
    }

    @Test public void httpsTrustsOnlyTheBundledRoots() throws Exception {
        // The temporary file is deleted so that keytool creates the store itself rather than
        // trying to open an empty file.
        File store = File.createTempFile("untrusted", ".p12"); store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "room", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secreto", "-keypass", "secreto").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "secreto".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, "secreto".toCharArray());
        // The server only presents its own key; null trust managers and a null random source
        // select the provider defaults.
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A create response that would otherwise succeed, so any failure has to come from the TLS
        // handshake.
        server.createContext("/", exchange -> { byte[] body = "{\"code\":\"X\",\"ownerToken\":\"t\"}".getBytes(StandardCharsets.UTF_8); exchange.sendResponseHeaders(200, body.length); exchange.getResponseBody().write(body); exchange.close(); });
        server.start();
        try {
            // Both roots load (a missing one fails with "Falta certificado"), and the server's own certificate chains to neither.
            Exception refused = createFails("https://127.0.0.1:" + server.getAddress().getPort());
            assertTrue(refused.toString(), refused instanceof SSLHandshakeException);
        } finally { server.stop(0); store.delete(); }
    }
}
