/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

/** The captured sound comes from the factory's audio device module; the source only exists. */
public class AudioSource {
    public void dispose() {}
}
