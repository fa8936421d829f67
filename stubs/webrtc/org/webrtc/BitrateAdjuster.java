/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

/** Decides the bitrate given to a hardware encoder; the stand-in engine sets none. */
interface BitrateAdjuster {}
