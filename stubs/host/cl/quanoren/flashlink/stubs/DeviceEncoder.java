/*
 * Stand-in for the TV's hardware video encoder where Robolectric's MediaCodec falls short: it gives
 * an input surface (Robolectric's gives none) and counts the sync-frame requests that reach the
 * codec. Everything else stays Robolectric's MediaCodec; encoders are registered with
 * ShadowMediaCodecList and ShadowMediaCodec.addEncoder as usual. Installed for every run through
 * robolectric.properties.
 */
package cl.quanoren.flashlink.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Bundle;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class DeviceEncoder extends ShadowMediaCodec {
    public static final AtomicInteger syncFrameRequests = new AtomicInteger();

    @Implementation protected Surface createInputSurface() { return new Surface(new SurfaceTexture(0)); }

    @Implementation protected void setParameters(Bundle params) {
        if (params != null && params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncFrameRequests.incrementAndGet();
    }
}
