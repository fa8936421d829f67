/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

/** A captured frame: its size; no pixels are kept. */
public class VideoFrame {
    final int width, height;
    VideoFrame(int width, int height) { this.width = width; this.height = height; }
}
