/*
 * Stand-in for the system's screen-capture consent: Robolectric has no MediaProjection service. The
 * granted result carries an IMediaProjection binder under the extra that MediaProjectionManager
 * reads, so getMediaProjection gives a real MediaProjection; revoke stops it as the system does when
 * the user or another app takes the screen back.
 */
package cl.quanoren.flashlink.stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

public final class ScreenConsent {
    private static volatile IMediaProjectionCallback started;

    private ScreenConsent() {}

    /** The data Intent of an accepted consent (the result code is RESULT_OK). */
    public static Intent grant() {
        Binder binder = new Binder();
        binder.attachInterface(new IMediaProjection.Default() {
            @Override public void start(IMediaProjectionCallback callback) { started = callback; }
            @Override public void stop() { started = null; }
            @Override public boolean isValid() { return true; }
            @Override public boolean canProjectVideo() { return true; }
        }, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle(); extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Stops the running projection; its MediaProjection.Callback hears onStop on the main looper. */
    public static void revoke() throws RemoteException {
        IMediaProjectionCallback callback = started; started = null;
        if (callback != null) callback.onStop();
    }
}
