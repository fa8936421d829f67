/*
 * Walks the share flow end to end: pressing share, the room code on screen, the offer posted to
 * the room server, a viewer's answer and ICE candidates, reconnection through a new offer, room
 * revocation, stopping, revoked screen consent and the error texts. Viewer objects play the remote
 * peer through the room's signal endpoints, host drives the screen, and rooms controls the room
 * server.
 */
package cl.quanoren.flashlink.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import cl.quanoren.flashlink.stubs.ScreenConsent;

public class ShareFlowTest extends SharingTest {
    /**
     * Reads the ICE username fragment: the text after the 12-character a=ice-ufrag: prefix, up to
     * the next carriage return.
     */
    static String ufrag(JSONObject offer) throws Exception { String sdp = offer.getString("sdp"); int at = sdp.indexOf("a=ice-ufrag:") + 12; return sdp.substring(at, sdp.indexOf('\r', at)); }
    /** The room stand-in refuses the viewer's room (the app revokes it in the background). */
    static boolean refused(Viewer viewer) {
        // Returns false if the viewer's token can still read signals; an error whose message
        // contains "room" counts as a refusal.
        try { Viewer.call(viewer.base, "GET", "/rooms/" + viewer.code + "/signals?after=0", viewer.token, null); return false; }
        catch (Exception e) { return e.getMessage().contains("room"); }
    }

    @Test public void shareShowsTheRoomCodeAndPostsTheOffer() throws Exception {
        String code = share();
        // The code is the third text, which a later test reads back with texts().get(2).
        assertEquals(List.of("FLASHLINK", "Tu código es", code, "Dile este código a la otra persona", "DETENER", "Versión 3.6.0 · 720p / 30 FPS · audio"), host.texts());
        String sdp = new Viewer(rooms.base(), code).take("offer").getString("sdp");
        assertTrue(sdp, sdp.contains("m=video") && sdp.contains("m=application"));
        // The offer's own Opus fmtp line is rewritten, not joined by a second one.
        assertEquals(sdp, 1, sdp.split("a=fmtp:111 ").length - 1);
        assertTrue(sdp, sdp.contains("a=fmtp:111 stereo=1;sprop-stereo=1;maxaveragebitrate=128000;usedtx=0;useinbandfec=1;minptime=10\r\n"));
    }

    @Test public void viewerAnswerConnectsAndCandidatesCrossAfterIt() throws Exception {
        Viewer viewer = connect();
        // A candidate string starts with "candidate", its first nine characters.
        assertEquals("candidate", "candidate", viewer.take("candidate").getString("candidate").substring(0, 9));
        // The viewer's candidates went out before its answer: the stand-in refuses them before a remote description.
        awaitDiagnostics(d -> d.getJSONObject("full").getJSONObject("remote-candidate").length() == viewer.candidates.size());
    }

    @Test public void readyGivesANewOfferWithNewCredentialsAndChannels() throws Exception {
        Viewer first = connect();
        Viewer next = new Viewer(rooms.base(), first.code);
        // A second viewer on the same code first reads the current offer to keep its ufrag.
        String old = ufrag(next.take("offer"));
        next.send("ready", new JSONObject());
        JSONObject offer = next.take("offer");
        // After ready, the new offer carries new ICE credentials, so the ufrag changes.
        assertNotEquals(old, ufrag(offer));
        next.answer(offer);
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, next.states.poll(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(DataChannel.State.OPEN, next.channels.get("flashlink").state());
        assertEquals(DataChannel.State.OPEN, next.channels.get("flashlink-media").state());
        // The first viewer's control channel is closed once the new viewer connects.
        assertEquals(DataChannel.State.CLOSED, first.channels.get("flashlink").state());
    }

    @Test public void aRevokedRoomGivesANewRoomAndCode() throws Exception {
        String code = share();
        rooms.revoke(code);
        // After revocation the screen shows a new code, so the old code disappears while the
        // heading stays.
        await(() -> shows("Tu código es") && !shows(code));
        Viewer viewer = new Viewer(rooms.base(), host.texts().get(2));
        viewer.send("ready", new JSONObject());
        viewer.answer(viewer.take("offer"));
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, viewer.states.poll(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test public void stopRevokedProjectionAndStatus() throws Exception {
        Viewer viewer = new Viewer(rooms.base(), share());
        // Reopening the screen while sharing restores the code and the DETENER button.
        host.reopen();
        await(() -> shows(viewer.code) && "DETENER".contentEquals(host.button().getText()));
        host.press();
        assertTrue(shows("Comparte lo que ves") && shows("COMPARTIR PELÍCULA"));
        // Stopping ends sharing, and the room then refuses the viewer's token.
        await(() -> !ShareService.isSharing() && refused(viewer));

        Viewer second = new Viewer(rooms.base(), share());
        // Withdrawing screen-capture consent alone also ends the share and revokes its room.
        ScreenConsent.revoke();
        await(() -> shows("Comparte lo que ves") && !ShareService.isSharing() && refused(second));

        // Revoked while the screen is in the background: the screen shows the start on return.
        share(); host.leave();
        ScreenConsent.revoke();
        await(() -> !ShareService.isSharing());
        host.back();
        assertTrue(host.texts().toString(), shows("Comparte lo que ves") && shows("COMPARTIR PELÍCULA"));
    }

    @Test public void errorsShowTheirTexts() throws Exception {
        host.press(); host.answerAudio(false);
        assertTrue(shows("Permite el audio para compartir la película con sonido"));
        host.grantAudio(); host.press(); host.answerConsent(false);
        assertTrue(shows("Debes elegir Iniciar ahora"));
        // With the room server accepting only another origin, creating a room fails with the
        // device-rejected text; restoring the origin lets the next share succeed.
        rooms.allowOrigin("https://otro.example");
        host.press(); host.answerConsent(true);
        await(() -> shows("El servidor rechazó este dispositivo"));
        rooms.allowOrigin("https://web.example");
        Viewer viewer = new Viewer(rooms.base(), share());
        // An answer whose SDP cannot be parsed shows the connection error and stops sharing.
        viewer.send("answer", new JSONObject().put("type", "answer").put("sdp", "no es una descripción"));
        await(() -> shows("No se pudo conectar al espectador") && !ShareService.isSharing());
    }
}
