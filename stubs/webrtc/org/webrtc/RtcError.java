/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

public final class RtcError {
    private final String message;
    RtcError(String message) { this.message = message; }
    public boolean isSuccess() { return message == null; }
    public Exception error() { return message == null ? null : new IllegalArgumentException(message); }
}
