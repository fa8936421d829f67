/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** H.264 fmtp parameters (RFC 6184): profile-level-id is profile_idc, profile-iop and level_idc in hex. */
class H264Utils {
    static Map<String, String> getDefaultH264Params(boolean isHighProfile) {
        Map<String, String> params = new HashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", isHighProfile ? "640c1f" : "42e01f");
        return params;
    }

    /** Same profile means the same profile_idc and profile-iop; the level may differ. A missing id means 42e01f. */
    static boolean isSameH264Profile(Map<String, String> params1, Map<String, String> params2) { return profile(params1).equals(profile(params2)); }

    private static String profile(Map<String, String> params) {
        String id = params == null ? null : params.get("profile-level-id");
        if (id == null || id.length() != 6) id = "42e01f";
        return id.substring(0, 4).toLowerCase(Locale.ROOT);
    }
}
