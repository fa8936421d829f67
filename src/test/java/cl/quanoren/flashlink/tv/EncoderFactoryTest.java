package cl.quanoren.flashlink.tv;

import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;

import org.junit.Test;

public class EncoderFactoryTest extends SharingTest {

    @Test public void aRockchipEncoderLeadsTheOfferAndEncodes() throws Exception {
        NativeMediaTest.addAvcEncoder("OMX.rk.video_encoder.avc", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        Viewer viewer = connect();
        // H264 alone leads (payload type 96) with its rtx; the fallback's other codecs are left out.
        assertTrue(viewer.offer, viewer.offer.contains("m=video 9 UDP/TLS/RTP/SAVPF 96 97\r\n") && viewer.offer.contains("a=rtpmap:96 H264/90000") && viewer.offer.contains("profile-level-id=42e01f"));
        assertTrue(diagnostics().getJSONObject("profile").getBoolean("codecPreferenceApplied"));
        awaitDiagnostics(d -> "OMX.rk.video_encoder.avc".equals(d.getJSONObject("stats").optString("encoderImplementation")));
    }

    @Test public void withoutOneTheFallbackCodecsAndEncoder() throws Exception {
        Viewer viewer = connect();
        // The fallback offers VP8, VP9 and both H264 profiles; the preference keeps the two H264 and their rtx.
        assertTrue(viewer.offer, viewer.offer.contains("m=video 9 UDP/TLS/RTP/SAVPF 100 102 101 103\r\n") && viewer.offer.contains("a=rtpmap:100 H264/90000"));
        assertTrue(diagnostics().getJSONObject("profile").getBoolean("codecPreferenceApplied"));
        awaitDiagnostics(d -> "OpenH264".equals(d.getJSONObject("stats").optString("encoderImplementation")));
    }
}
