/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
