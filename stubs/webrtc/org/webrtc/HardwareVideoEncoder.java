/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import java.util.Map;

/**
 * A MediaCodec encoder named by codecName; the stand-in engine only asks its name, as the real
 * engine reports it for encoderImplementation.
 */
class HardwareVideoEncoder implements VideoEncoder {
    private final String codecName;
    HardwareVideoEncoder(MediaCodecWrapperFactory mediaCodecWrapperFactory, String codecName, VideoCodecMimeType codecType,
            Integer surfaceColorFormat, Integer yuvColorFormat, Map<String, String> params, int keyFrameIntervalSec,
            int forceKeyFrameIntervalMs, BitrateAdjuster bitrateAdjuster, EglBase14.Context sharedContext) {
        this.codecName = codecName;
    }
    @Override public String getImplementationName() { return codecName; }
}
