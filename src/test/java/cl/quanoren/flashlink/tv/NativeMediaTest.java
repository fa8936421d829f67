/*
 * Tests the native video path, in which frames from a device H.264 encoder travel over the
 * flashlink-media data channel instead of the WebRTC video track. A viewer asks for it with a
 * hello that sets nativeVideo and mediaRequest. If a matching hardware encoder is registered
 * through Robolectric's codec shadows, the sender answers with media-config and media-clock;
 * otherwise it answers with media-fallback and a reason. Diagnostics report the media mode as
 * native-flx3 or webrtc.
 */
package cl.quanoren.flashlink.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import cl.quanoren.flashlink.stubs.DeviceEncoder;

public class NativeMediaTest extends SharingTest {
    /** A hardware H.264 encoder of the device, up to 1080p. */
    static void addAvcEncoder(String name, int... colorFormats) {
        // Registers a hardware AVC encoder of up to 1920×1080, at Baseline level 4.1 with the
        // given color formats, in the shadow codec list.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { level() }).setColorFormats(colorFormats).build()).build());
        // The shadow codec uses 1,024-byte buffers and copies each input buffer to its output
        // unchanged.
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    static MediaCodecInfo.CodecProfileLevel level() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline; level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41; return level;
    }
    static JSONObject nativeHello() throws Exception { return new JSONObject().put("type", "hello").put("role", "viewer").put("nativeVideo", true).put("mediaRequest", true); }

    @Test public void withoutAHardwareEncoderVideoStaysOnTheTrack() throws Exception {
        Viewer viewer = connect();
        viewer.sendSuite(nativeHello());
        JSONObject fallback = viewer.suite("media-fallback");
        // With no encoder registered, the sender declines and video stays on the WebRTC track.
        assertTrue(fallback.toString(), fallback.getString("reason").contains("No hardware AVC surface encoder"));
        assertEquals("webrtc", diagnostics().getJSONObject("media").getString("mode"));
    }

    @Test public void aHardwareEncoderSendsOverTheMediaChannelUntilTheViewerFallsBack() throws Exception {
        // Only the surface color format is offered, which meets the surface-encoder requirement
        // named in the fallback reason.
        addAvcEncoder("c2.vendor.avc.encoder", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        Viewer viewer = connect();
        viewer.sendSuite(nativeHello());
        assertEquals(1280, viewer.suite("media-config").getInt("width"));
        JSONObject clock = viewer.suite("media-clock");
        assertEquals("c2.vendor.avc.encoder", clock.getString("encoder"));
        awaitDiagnostics(d -> "native-flx3".equals(d.getJSONObject("media").getString("mode")));

        // The sync-frame counter is read first so the wait can detect that the keyframe request
        // reached the encoder.
        int requests = DeviceEncoder.syncFrameRequests.get();
        viewer.sendFrame(Flx3.KIND_REQUEST, 0, Flx3.encodeMediaRequest(new Flx3.MediaRequest(Flx3.REQUEST_KEYFRAME, Flx3.STREAM_VIDEO, 0)));
        await(() -> DeviceEncoder.syncFrameRequests.get() > requests);

        // The viewer's own media-fallback is answered with a reason, and the mode returns to
        // webrtc.
        viewer.sendSuite(new JSONObject().put("type", "media-fallback"));
        assertEquals("viewer decoder unavailable", viewer.suite("media-fallback").getString("reason"));
        awaitDiagnostics(d -> "webrtc".equals(d.getJSONObject("media").getString("mode")));

        // Stopping ends sharing, brings back the start screen and returns the stage to ready.
        host.press();
        await(() -> !ShareService.isSharing() && shows("Comparte lo que ves"));
        assertEquals("ready", diagnostics().getString("stage"));
    }

    @Test public void closingTheMediaChannelPutsTheTrackBack() throws Exception {
        addAvcEncoder("c2.vendor.avc.encoder", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        Viewer viewer = connect();
        viewer.sendSuite(nativeHello());
        viewer.suite("media-config");
        // Closing the media channel from the viewer's side triggers the fallback with its own
        // reason.
        viewer.channels.get("flashlink-media").close();
        assertEquals("media channel closed", viewer.suite("media-fallback").getString("reason"));
        awaitDiagnostics(d -> "webrtc".equals(d.getJSONObject("media").getString("mode")));
    }

    @Test public void closingFromItsOwnLoopReleasesTheEncoder() throws Exception {
        addAvcEncoder("c2.vendor.avc.encoder", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // One-element holder, so the listener can reach the sender it is passed to.
        NativeMediaSender[] sender = new NativeMediaSender[1];
        CountDownLatch closed = new CountDownLatch(1);
        // Built directly at 1280×720, 30 fps and 3,000,000 bps, with an owner Flx3 from Flx3Test.
        sender[0] = new NativeMediaSender(1280, 720, 30, 3_000_000, Flx3Test.owner(null), null, new NativeMediaSender.Listener() {
            // close runs inside the sender's own config callback, which is the case this test
            // covers.
            @Override public void config(JSONObject message) { sender[0].close(); closed.countDown(); }
            @Override public void stats(JSONObject message) {}
            @Override public void failed(Exception error) {}
        });
        sender[0].start();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        // An invalid surface shows that the encoder's input surface was released even though close
        // came from the sender's own loop.
        assertFalse(sender[0].surface().isValid());
    }
}
