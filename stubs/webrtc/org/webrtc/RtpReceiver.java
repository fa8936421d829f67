/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

/** Passed to PeerConnection.Observer.onAddTrack; the stand-in receives no media. */
public class RtpReceiver {}
