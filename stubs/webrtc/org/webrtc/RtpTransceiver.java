/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
    private final MediaStreamTrack.MediaType mediaType; private final RtpSender sender; private final PeerConnectionFactory factory;
    volatile List<RtpCapabilities.CodecCapability> preferences;
    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpSender sender, PeerConnectionFactory factory) { this.mediaType = mediaType; this.sender = sender; this.factory = factory; }
    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }
    public RtpSender getSender() { return sender; }

    /** Accepts only codecs that the factory's sender capabilities hold; the offer then lists them in this order. */
    public RtcError setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        List<RtpCapabilities.CodecCapability> known = factory.getRtpSenderCapabilities(mediaType).codecs;
        for (RtpCapabilities.CodecCapability codec : codecs) {
            boolean found = false;
            for (RtpCapabilities.CodecCapability k : known) found |= k.name.equalsIgnoreCase(codec.name) && k.preferredPayloadType == codec.preferredPayloadType && k.parameters.equals(codec.parameters);
            if (!found) return new RtcError("Invalid codec preferences: missing codec " + codec.name + "/" + codec.preferredPayloadType + " from the capabilities");
        }
        preferences = new ArrayList<>(codecs); return new RtcError(null);
    }
}
