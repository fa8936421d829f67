/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import android.media.MediaCodecInfo;

/** The colour formats that a MediaCodec video encoder is asked for, in order of preference. */
class MediaCodecUtils {
    static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 0x7FA30C04;
    static final int[] ENCODER_COLOR_FORMATS = { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
            COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m };
    static final int[] TEXTURE_COLOR_FORMATS = { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface };

    /** The first of supportedColorFormats that the codec lists, or null. */
    static Integer selectColorFormat(int[] supportedColorFormats, MediaCodecInfo.CodecCapabilities capabilities) {
        for (int supported : supportedColorFormats) for (int format : capabilities.colorFormats) if (format == supported) return format;
        return null;
    }
}
