/*
 * Exercises the sender's control channel from a connected viewer: JSON suite messages go through
 * sendSuite and suite, binary Flx3 frames through sendFrame and frame, and the sender's side is
 * read back from diagnostics snapshots. The tests cover the hello exchange, ping echo,
 * acknowledgements, state reports, stats that drive the adaptive bitrate, and the BYE sent on
 * stop.
 */
package cl.quanoren.flashlink.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ControlChannelTest extends SharingTest {
    @Test public void helloPingAckAndState() throws Exception {
        Viewer viewer = connect();
        // The sender greets first on its own; this hello is consumed so that the next
        // suite("hello") can only be the reply to the viewer's hello.
        viewer.suite("hello");
        viewer.sendSuite(new JSONObject().put("type", "hello").put("role", "viewer"));
        JSONObject hello = viewer.suite("hello");
        assertEquals("sender", hello.getString("role")); assertTrue(hello.getBoolean("nativeVideo") && hello.getBoolean("mediaRequest"));

        byte[] ping = { 7, 1, 9 };
        viewer.sendFrame(Flx3.KIND_PING, 0, ping);
        assertArrayEquals(ping, viewer.frame(f -> f.kind == Flx3.KIND_PING).payload);

        viewer.sendFrame(Flx3.KIND_PING, Flx3.FLAG_ACK_REQUESTED, ping);
        // Read right after sending, txSequence is the sequence the ACK_REQUESTED ping went out
        // with, and the ACK must carry it as a varint starting at offset 0.
        long asked = viewer.flx3().txSequence();
        Flx3.Frame ack = viewer.frame(f -> f.kind == Flx3.KIND_ACK);
        assertEquals(asked, Flx3.readVarint(ack.payload, new int[] { 0 }));

        viewer.sendFrame(Flx3.KIND_ACK, 0, Flx3.encodeVarint(1));
        // The viewer's ACK of sequence 1 shows up as a control_ack diagnostic whose error text
        // names the sequence of the ACK frame itself.
        awaitDiagnostics(d -> "control_ack".equals(d.getString("stage")) && ("seq=" + viewer.flx3().txSequence()).equals(d.getString("error")));

        assertEquals(3, Flx3.decodeState(viewer.frame(f -> f.kind == Flx3.KIND_STATE).payload).held);
    }

    @Test public void viewerStatsReachDiagnosticsAndStepTheBitrate() throws Exception {
        Viewer viewer = connect();
        viewer.sendFrame(Flx3.KIND_STATS, 0, Flx3.encodeStats(40, 30, 20, 29, 900, 0));
        awaitDiagnostics(d -> d.getJSONObject("viewer").optInt("framesDecoded") == 900);
        assertEquals(40, diagnostics().getJSONObject("viewer").getInt("rttMs"));
        assertEquals("idle", diagnostics().getJSONObject("adaptive").optString("state", "idle"));

        diagnostics("POST", "/control", new JSONObject().put("adaptiveEnabled", true));
        // Each report follows a 1.6 s pause, so the controller sees the reports spread out in time
        // rather than back to back.
        Thread.sleep(1_600);
        viewer.sendFrame(Flx3.KIND_STATS, 0, Flx3.encodeStats(40, 200, 20, 20, 950, 10));
        // Once adaptiveEnabled is on, a report with jitter 200 steps the first encoding down to
        // 4,800,000 bps, and a later report with jitter back at 30 steps it up to 5,380,000.
        awaitDiagnostics(d -> "down_bitrate".equals(d.getJSONObject("adaptive").getString("state")) && maxBitrate(d) == 4_800_000);
        Thread.sleep(1_600);
        viewer.sendFrame(Flx3.KIND_STATS, 0, Flx3.encodeStats(40, 30, 20, 30, 990, 10));
        awaitDiagnostics(d -> "up_bitrate".equals(d.getJSONObject("adaptive").getString("state")) && maxBitrate(d) == 5_380_000);
    }

    static int maxBitrate(JSONObject snapshot) throws Exception { return snapshot.getJSONObject("videoParams").getJSONArray("encodings").getJSONObject(0).getInt("maxBitrateBps"); }

    @Test public void stopSendsByeBeforeTheChannelCloses() throws Exception {
        Viewer viewer = connect();
        viewer.suite("hello");
        host.press();
        assertEquals(0, viewer.frame(f -> f.kind == Flx3.KIND_BYE).payload.length);
    }
}
