/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

/** Hands each captured frame to the encoder of the connected peer that sends its track. */
public class VideoSource {
    volatile VideoSink encoderInput;
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) { VideoSink sink = encoderInput; if (sink != null) sink.onFrame(frame); }
    };
    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() { encoderInput = null; }
}
