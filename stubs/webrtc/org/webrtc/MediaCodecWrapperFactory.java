/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

/** Creates the MediaCodec of a hardware encoder; the stand-in engine creates none. */
interface MediaCodecWrapperFactory {}
