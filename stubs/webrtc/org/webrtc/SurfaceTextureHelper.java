/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import android.graphics.SurfaceTexture;

/** Wraps a real SurfaceTexture; each frame that reaches it is handed to the listening sink. */
public class SurfaceTextureHelper {
    private final SurfaceTexture texture = new SurfaceTexture(0);
    private int width, height;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }
    public SurfaceTexture getSurfaceTexture() { return texture; }
    public void setTextureSize(int width, int height) { this.width = width; this.height = height; texture.setDefaultBufferSize(width, height); }
    public void startListening(VideoSink sink) { texture.setOnFrameAvailableListener(t -> sink.onFrame(new VideoFrame(width, height))); }
    public void stopListening() { texture.setOnFrameAvailableListener(null); }
    public void dispose() { stopListening(); texture.release(); }
}
