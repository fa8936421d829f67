/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import java.util.List;
import java.util.Map;

public class VideoCodecInfo {
    public final String name; public final Map<String, String> params; public final List<Integer> scalabilityModes;
    public VideoCodecInfo(String name, Map<String, String> params, List<Integer> scalabilityModes) { this.name = name; this.params = params; this.scalabilityModes = scalabilityModes; }
}
