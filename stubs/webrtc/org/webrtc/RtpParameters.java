/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only degradation preference, encodings and codecs, whereas the library's class also
 * carries a transaction id, RTCP and header-extension settings.
 */
public class RtpParameters {
    public enum DegradationPreference { MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }
    public static class Encoding {
        public boolean active = true; public double bitratePriority = 1.0;
        public Integer maxBitrateBps, minBitrateBps, maxFramerate; public Double scaleResolutionDownBy;
        Encoding copy() { Encoding e = new Encoding(); e.active = active; e.bitratePriority = bitratePriority; e.maxBitrateBps = maxBitrateBps; e.minBitrateBps = minBitrateBps; e.maxFramerate = maxFramerate; e.scaleResolutionDownBy = scaleResolutionDownBy; return e; }
    }
    public static class Codec {
        public int payloadType; public String name; public Integer clockRate, numChannels;
        Codec(int payloadType, String name, Integer clockRate, Integer numChannels) { this.payloadType = payloadType; this.name = name; this.clockRate = clockRate; this.numChannels = numChannels; }
    }
    public DegradationPreference degradationPreference;
    public final List<Encoding> encodings = new ArrayList<>();
    public final List<Codec> codecs = new ArrayList<>();

    RtpParameters copy() {
        RtpParameters p = new RtpParameters(); p.degradationPreference = degradationPreference;
        for (Encoding e : encodings) p.encodings.add(e.copy());
        p.codecs.addAll(codecs); return p;
    }
}
