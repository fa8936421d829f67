/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
    final MediaType type; private volatile boolean enabled = true, disposed;
    MediaStreamTrack(MediaType type) { this.type = type; }
    public boolean enabled() { return enabled && !disposed; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() { disposed = true; }
}
