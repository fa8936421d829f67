/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import java.util.List;
import java.util.Map;

public class RtpCapabilities {
    public static class CodecCapability {
        public int preferredPayloadType; public String name; public Integer clockRate, numChannels; public Map<String, String> parameters;
        CodecCapability(int payloadType, String name, int clockRate, Integer numChannels, Map<String, String> parameters) {
            this.preferredPayloadType = payloadType; this.name = name; this.clockRate = clockRate; this.numChannels = numChannels; this.parameters = parameters;
        }
    }
    public List<CodecCapability> codecs;
    RtpCapabilities(List<CodecCapability> codecs) { this.codecs = codecs; }
}
