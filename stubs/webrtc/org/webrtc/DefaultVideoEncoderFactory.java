/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The software encoders only: VP8 and VP9 by libvpx, H.264 (high profile when enabled, then baseline) by OpenH264. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final boolean enableH264HighProfile;
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) { this.enableH264HighProfile = enableH264HighProfile; }

    @Override public VideoEncoder createEncoder(VideoCodecInfo info) {
        for (VideoCodecInfo codec : getSupportedCodecs()) {
            if (!codec.name.equalsIgnoreCase(info.name)) continue;
            if ("H264".equalsIgnoreCase(info.name) && !H264Utils.isSameH264Profile(codec.params, info.params)) continue;
            String name = "H264".equalsIgnoreCase(info.name) ? "OpenH264" : "libvpx";
            return () -> name;
        }
        return null;
    }

    @Override public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        Map<String, String> none = new HashMap<>();
        codecs.add(new VideoCodecInfo("VP8", none, new ArrayList<>()));
        codecs.add(new VideoCodecInfo("VP9", none, new ArrayList<>()));
        if (enableH264HighProfile) codecs.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(true), new ArrayList<>()));
        codecs.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false), new ArrayList<>()));
        return codecs.toArray(new VideoCodecInfo[0]);
    }
}
