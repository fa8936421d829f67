/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

/** Keeps the parameters last set and the track it sends. */
public class RtpSender {
    private volatile MediaStreamTrack track; private RtpParameters parameters = new RtpParameters();
    RtpSender(MediaStreamTrack track) { this.track = track; parameters.encodings.add(new RtpParameters.Encoding()); }
    public MediaStreamTrack track() { return track; }
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) { this.track = track; return true; }
    public synchronized RtpParameters getParameters() { return parameters.copy(); }
    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.size() != this.parameters.encodings.size()) return false;
        this.parameters = parameters.copy(); return true;
    }
    synchronized void negotiated(java.util.List<RtpParameters.Codec> codecs) { parameters.codecs.clear(); parameters.codecs.addAll(codecs); }
}
