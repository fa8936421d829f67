/*
 * Feeds WebRTC with the device screen by mirroring it through a MediaProjection into a virtual
 * display whose output surface can change at run time. initialize stores the helper, context and
 * observer that every later call relies on, so it must run first. startCapture then obtains the
 * projection lazily, points the display at a Surface wrapping the helper's texture and forwards
 * each frame to the observer. useSurface redirects the mirror elsewhere, stopCapture only detaches
 * it, and dispose releases the display, surface and projection.
 */
package cl.quanoren.flashlink.tv;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

final class SharedScreenCapture implements VideoCapturer {
    private final int resultCode;
    private final Intent permission;
    private final Runnable onRevoked;
    private SurfaceTextureHelper helper;
    private Context context;
    private CapturerObserver observer;
    private MediaProjection projection;
    private VirtualDisplay display;
    private Surface textureSurface;
    private int width;
    private int height;
    private int fps;
    private boolean listening;
    private boolean disposed;

    /**
     * Runs on the main looper when the projection stops. The disposed check keeps dispose's own
     * projection.stop() from being reported through onRevoked.
     */
    private final MediaProjection.Callback callback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            if (!disposed) {
                onRevoked.run();
            }
        }
    };

    SharedScreenCapture(int resultCode, Intent permission, Runnable onRevoked) {
        this.resultCode = resultCode;
        this.permission = permission;
        this.onRevoked = onRevoked;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.helper = helper;
        this.context = context;
        this.observer = observer;
    }

    /**
     * Creates the projection at most once from the stored permission result, and later calls reuse
     * it. A null from the manager becomes an IllegalStateException, so startCapture and useSurface
     * fail before touching the display.
     */
    private void ensureProjection() {
        if (projection != null) {
            return;
        }
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, permission);
        if (projection == null) {
            throw new IllegalStateException("screen permission unavailable");
        }
        projection.registerCallback(callback, new Handler(Looper.getMainLooper()));
    }

    @Override
    public synchronized void startCapture(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        ensureProjection();
        // The new size and fps are stored before this return, but a repeated start while frames
        // flow leaves the texture size and display as they were.
        if (listening) {
            return;
        }
        helper.setTextureSize(width, height);
        // Created once and kept across stop/start cycles; only dispose releases it.
        if (textureSurface == null) {
            textureSurface = new Surface(helper.getSurfaceTexture());
        }
        useSurface(textureSurface);
        helper.startListening((VideoFrame frame) -> observer.onFrameCaptured(frame));
        listening = true;
        observer.onCapturerStarted(true);
    }

    /**
     * Redirecting the mirror stops frame delivery, because the helper's texture no longer receives
     * pixels. The first call creates the display at the last requested size, and later calls only
     * swap its target.
     */
    synchronized void useSurface(Surface surface) {
        ensureProjection();
        if (listening) {
            helper.stopListening();
            listening = false;
        }
        if (display == null) {
            display = projection.createVirtualDisplay(
                    "FlashLinkCapture",
                    width,
                    height,
                    DisplayMetrics.DENSITY_HIGH,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface,
                    null,
                    null);
        } else {
            display.setSurface(surface);
        }
    }

    @Override
    public synchronized void stopCapture() {
        if (listening) {
            helper.stopListening();
        }
        listening = false;
        // The display and projection survive a stop, so a later startCapture reattaches the kept
        // texture surface through setSurface instead of asking for a new projection.
        if (display != null) {
            display.setSurface(null);
        }
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int fps) {
        // Resizes only when the dimensions change and a display exists. Going from 1280x720 to
        // 1920x1080 resizes, while 1280x720 with a new fps only stores the fps.
        if ((width != this.width || height != this.height) && display != null) {
            display.resize(width, height, DisplayMetrics.DENSITY_HIGH);
        }
        this.width = width;
        this.height = height;
        this.fps = fps;
        helper.setTextureSize(width, height);
    }

    @Override
    public synchronized void dispose() {
        // Set first so the stop callback triggered by projection.stop() below sees it and skips
        // onRevoked.
        disposed = true;
        stopCapture();
        if (display != null) {
            display.release();
        }
        display = null;
        if (textureSurface != null) {
            textureSurface.release();
        }
        textureSurface = null;
        if (projection != null) {
            projection.unregisterCallback(callback);
            projection.stop();
        }
        projection = null;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
