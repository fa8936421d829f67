/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc.audio;

import android.content.Context;

/**
 * Records nothing itself: the stand-in engine starts recording while a peer that sends an
 * audio track is connected and stops it when that peer closes, and the state callback hears both.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);
        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioRecordError(String errorMessage);
    }
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }
    public interface AudioRecordStateCallback { void onWebRtcAudioRecordStart(); void onWebRtcAudioRecordStop(); }

    public static Builder builder(Context context) { return new Builder(); }
    public static class Builder {
        private AudioRecordStateCallback stateCallback;
        public Builder setAudioSource(int audioSource) { return this; }
        public Builder setAudioFormat(int audioFormat) { return this; }
        public Builder setInputSampleRate(int sampleRate) { return this; }
        public Builder setUseStereoInput(boolean stereo) { return this; }
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public Builder setUseLowLatency(boolean use) { return this; }
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { return this; }
        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) { stateCallback = callback; return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(stateCallback); }
    }

    private final AudioRecordStateCallback stateCallback; private boolean recording;
    private JavaAudioDeviceModule(AudioRecordStateCallback stateCallback) { this.stateCallback = stateCallback; }

    /** Called by the stand-in engine when sound starts (true) or stops (false) flowing. */
    public synchronized void setRecording(boolean on) {
        if (recording == on) return;
        recording = on;
        if (stateCallback != null) { if (on) stateCallback.onWebRtcAudioRecordStart(); else stateCallback.onWebRtcAudioRecordStop(); }
    }
    @Override public void release() { setRecording(false); }
}
