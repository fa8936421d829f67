/*
 * Supplies WebRTC video encoders, preferring a Rockchip hardware H.264 encoder found on the device
 * for the default non-high-profile H.264 format and deferring everything else to
 * DefaultVideoEncoderFactory. The constructor probes the codec list once. getSupportedCodecs then
 * advertises that single H.264 entry in place of the fallback's H.264 entries, and createEncoder
 * builds a HardwareVideoEncoder only for requests that match it. When no suitable encoder exists,
 * both methods return whatever the fallback returns.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RockchipVideoEncoderFactory implements VideoEncoderFactory {
    private final DefaultVideoEncoderFactory fallback;
    private final EglBase14.Context sharedContext;
    private final MediaCodecInfo h264Encoder;

    public RockchipVideoEncoderFactory(EglBase.Context context) {
        fallback = new DefaultVideoEncoderFactory(context, true, true);
        // Only an EGL14 context is passed on to the hardware encoder; any other context leaves
        // this null.
        sharedContext = context instanceof EglBase14.Context
                ? (EglBase14.Context) context : null;
        h264Encoder = findRockchipH264Encoder();
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        // A missing encoder, a non-H.264 codec or an H.264 profile that differs from the default
        // parameters all go to the fallback.
        if (h264Encoder == null
                || !"H264".equalsIgnoreCase(info.name)
                || !H264Utils.isSameH264Profile(
                info.params, H264Utils.getDefaultH264Params(false))) {
            return fallback.createEncoder(info);
        }
        MediaCodecInfo.CodecCapabilities capabilities =
                h264Encoder.getCapabilitiesForType("video/avc");
        // The texture color format may be null, but the buffer format is required, so its absence
        // falls back.
        Integer surface = MediaCodecUtils.selectColorFormat(
                MediaCodecUtils.TEXTURE_COLOR_FORMATS, capabilities);
        Integer i420 = MediaCodecUtils.selectColorFormat(
                MediaCodecUtils.ENCODER_COLOR_FORMATS, capabilities);
        if (i420 == null) {
            return fallback.createEncoder(info);
        }
        return new HardwareVideoEncoder(
                new MediaCodecWrapperFactoryImpl(),
                h264Encoder.getName(),
                VideoCodecMimeType.H264,
                surface,
                i420,
                info.params,
                3600,
                0,
                new BaseBitrateAdjuster(),
                sharedContext);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        VideoCodecInfo[] fallbackCodecs = fallback.getSupportedCodecs();
        if (h264Encoder == null) {
            return fallbackCodecs;
        }
        List<VideoCodecInfo> result = new ArrayList<>();
        // Placed first so the Rockchip-backed H.264 entry leads the list; the fallback's H.264
        // entries are dropped, so no other H.264 profile is offered.
        result.add(new VideoCodecInfo(
                "H264", H264Utils.getDefaultH264Params(false), new ArrayList<>()));
        for (VideoCodecInfo codec : fallbackCodecs) {
            if (!"H264".equalsIgnoreCase(codec.name)) {
                result.add(codec);
            }
        }
        return result.toArray(new VideoCodecInfo[0]);
    }

    private MediaCodecInfo findRockchipH264Encoder() {
        try {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS)
                    .getCodecInfos();
            for (MediaCodecInfo info : infos) {
                if (info == null || !info.isEncoder()) {
                    continue;
                }
                String name = info.getName();
                // Picks the first encoder whose name has either Rockchip prefix, accepts video/avc
                // and has a usable buffer color format. Any exception during the scan yields null.
                if ((!name.startsWith("OMX.rk.")
                        && !name.startsWith("RkVpuEncoder"))
                        || !Arrays.asList(info.getSupportedTypes())
                        .contains("video/avc")) {
                    continue;
                }
                MediaCodecInfo.CodecCapabilities capabilities =
                        info.getCapabilitiesForType("video/avc");
                if (MediaCodecUtils.selectColorFormat(
                        MediaCodecUtils.ENCODER_COLOR_FORMATS, capabilities) != null) {
                    return info;
                }
            }
        } catch (Exception ignored) {
            // No usable Rockchip encoder; the default factory is used instead.
        }
        return null;
    }
}
