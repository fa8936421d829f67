/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.audio.AudioDeviceModule;

/**
 * Builds peers, tracks and codec lists in plain Java; the library's factory hands each call to
 * native code.
 */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }
        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }
    public static void initialize(InitializationOptions options) { initialized = true; }

    public static Builder builder() { return new Builder(); }
    public static class Builder {
        private VideoEncoderFactory encoderFactory; private AudioDeviceModule audioDeviceModule;
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { encoderFactory = factory; return this; }
        /**
         * The library keeps this factory for decoding; here it is dropped.
         */
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
        public Builder setAudioDeviceModule(AudioDeviceModule module) { audioDeviceModule = module; return this; }
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory(encoderFactory, audioDeviceModule);
        }
    }

    final VideoEncoderFactory encoderFactory; final AudioDeviceModule audioDeviceModule;
    private PeerConnectionFactory(VideoEncoderFactory encoderFactory, AudioDeviceModule audioDeviceModule) { this.encoderFactory = encoderFactory; this.audioDeviceModule = audioDeviceModule; }

    /**
     * The configuration is ignored here, unlike the library, which applies it to the new peer.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) { return new PeerConnection(this, observer); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(); }

    /**
     * Video: each codec of the encoder factory with a payload type from 96 on, followed by its rtx
     * (apt = that type). Audio: Opus on 111.
     */
    public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
        if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
            Map<String, String> opus = new HashMap<>(); opus.put("minptime", "10"); opus.put("useinbandfec", "1");
            codecs.add(new RtpCapabilities.CodecCapability(111, "opus", 48_000, 2, opus));
        } else if (encoderFactory != null) {
            int payloadType = 96;
            for (VideoCodecInfo codec : encoderFactory.getSupportedCodecs()) {
                codecs.add(new RtpCapabilities.CodecCapability(payloadType, codec.name, 90_000, null, new HashMap<>(codec.params)));
                Map<String, String> apt = new HashMap<>(); apt.put("apt", String.valueOf(payloadType));
                codecs.add(new RtpCapabilities.CodecCapability(payloadType + 1, "rtx", 90_000, null, apt));
                payloadType += 2;
            }
        }
        return new RtpCapabilities(codecs);
    }

    /**
     * The library frees its native factory here; this does nothing.
     */
    public void dispose() {}
}
