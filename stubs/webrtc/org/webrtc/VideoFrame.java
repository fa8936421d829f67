/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

/** A captured frame: its size and capture time; no pixels are kept. */
public class VideoFrame {
    final int width, height; final long timestampNs;
    public VideoFrame(int width, int height, long timestampNs) { this.width = width; this.height = height; this.timestampNs = timestampNs; }
}
