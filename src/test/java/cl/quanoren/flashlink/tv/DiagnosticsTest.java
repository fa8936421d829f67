/*
 * Checks the diagnostics server's JSON snapshot and its POST /control endpoint against a live
 * share started by connect(). Control values are clamped before they are applied, and the applied
 * values then reach the video and audio sender parameters. A request carrying an Origin is
 * refused, and control is refused when no handler is registered.
 */
package cl.quanoren.flashlink.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.Test;

public class DiagnosticsTest extends SharingTest {
    @Test public void snapshotAndStatsFollowTheSession() throws Exception {
        connect();
        // Waiting for sent audio packets means the session is fully up before the snapshot is
        // taken.
        awaitDiagnostics(d -> d.getJSONObject("audio").getLong("packetsSent") > 0);
        JSONObject snapshot = diagnostics();
        assertEquals("ready", snapshot.getString("stage")); assertTrue(snapshot.getBoolean("sharing"));
        assertEquals(720, snapshot.getJSONObject("profile").getInt("height"));
        assertEquals("remote_submix_vendor_48khz_stereo", snapshot.getJSONObject("audio").getString("mode"));
        assertTrue(snapshot.getJSONObject("audio").getBoolean("running"));
        assertEquals("OpenH264", snapshot.getJSONObject("stats").getString("encoderImplementation"));
        assertEquals(2, snapshot.getJSONObject("full").getJSONObject("outbound-rtp").length());
    }

    @Test public void controlClampsAndTheSendersFollow() throws Exception {
        connect();
        // Worked clamp: 120 fps is cut to 60, a 0.5 scale-down is raised to 1.0, and a 200,000
        // minimum above the 100,000 maximum is lowered to 100,000.
        JSONObject applied = diagnostics("POST", "/control", new JSONObject().put("videoMaxFramerate", 120).put("videoScaleDownBy", 0.5)
                .put("audioMinBitrateBps", 200_000).put("audioMaxBitrateBps", 100_000)).getJSONObject("applied");
        assertEquals(60, applied.getInt("videoMaxFramerate")); assertEquals(1.0, applied.getDouble("videoScaleDownBy"), 0);
        assertEquals(100_000, applied.getInt("audioMinBitrateBps"));
        // The applied values must also appear on the first encoding of each sender; the snapshot
        // is polled until they arrive.
        awaitDiagnostics(d -> {
            JSONObject video = d.getJSONObject("videoParams").getJSONArray("encodings").getJSONObject(0), audio = d.getJSONObject("audioParams").getJSONArray("encodings").getJSONObject(0);
            return video.getInt("maxFramerate") == 60 && video.getDouble("scaleResolutionDownBy") == 1.0 && audio.getInt("minBitrateBps") == 100_000 && audio.getInt("maxBitrateBps") == 100_000;
        });
        // A web page's request carries an Origin: it is refused, and no page may read the answer.
        HttpURLConnection page = diagnosticsRequest("POST", "/control", new JSONObject().put("videoMaxFramerate", 24), "https://otro.example");
        assertEquals("{\"ok\":false,\"error\":\"control solo desde este equipo\"}", json(page).toString());
        assertNull(page.getHeaderField("Access-Control-Allow-Origin"));
    }

    @Test public void controlWithoutAServiceIsRefused() throws Exception {
        DiagnosticServer.start();
        // With the control handler cleared, the server still answers, but /control refuses with
        // "control no disponible".
        DiagnosticServer.setControl(null);
        assertEquals("{\"ok\":false,\"error\":\"control no disponible\"}", diagnostics("POST", "/control", new JSONObject().put("videoMaxFramerate", 24)).toString());
    }
}
