/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

/** No EGL is set up: the stand-in renders nothing, so the context is only a token passed around. */
public interface EglBase {
    interface Context {}
    static EglBase create() {
        EglBase14.Context context = new EglBase14.Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() {}
        };
    }
    Context getEglBaseContext();
    void release();
}
