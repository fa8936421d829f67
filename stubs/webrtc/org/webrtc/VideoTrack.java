/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    VideoTrack(String id, VideoSource source) { super(MediaType.MEDIA_TYPE_VIDEO); this.source = source; }
}
