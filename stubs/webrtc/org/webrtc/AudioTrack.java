/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() { super(MediaType.MEDIA_TYPE_AUDIO); }
}
