/*
 * Shares the screen, and the system audio mix when RECORD_AUDIO is granted, with one remote viewer
 * over WebRTC, using a RoomApi room to exchange offer, answer and ICE candidate signals. An
 * ACTION_START intent hands startSession to the network pool. That thread creates the room, the
 * peer connection and the offer, then stays in pollLoop until running is cleared, while statsLoop
 * publishes statistics every two seconds. A framed control data channel carries hello, state, ack
 * and telemetry messages, and can move video from the WebRTC track to NativeMediaSender over a
 * second unordered channel, falling back when that fails. DiagnosticServer receives status
 * throughout and can push tuning back through applyTune, and stopSession tears everything down
 * exactly once.
 */
package cl.quanoren.flashlink.tv;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RockchipVideoEncoderFactory;
import org.webrtc.RtcError;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class ShareService extends Service {
    /**
     * onStartCommand accepts these three actions. ACTION_STATUS is also the action of the
     * broadcast that notifyStatus sends back, restricted to this package, with EXTRA_STATE,
     * EXTRA_CODE and EXTRA_MESSAGE filled in.
     */
    public static final String ACTION_START = "cl.quanoren.flashlink.tv.START";
    public static final String ACTION_STOP = "cl.quanoren.flashlink.tv.STOP";
    public static final String ACTION_STATUS = "cl.quanoren.flashlink.tv.STATUS";
    /**
     * Carry the screen-capture permission result. A missing data extra makes startSession fail
     * before any room is created, and a missing code reads as 0.
     */
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_RESULT_DATA = "resultData";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_MESSAGE = "message";

    private static final int NOTIFICATION_ID = 17;
    private static final String CHANNEL_ID = "flashlink_share";
    /**
     * Capture size is fixed for the session. Capture first starts at CAPTURE_FPS, but a capture
     * restarted by fallbackVideo and the native sender use videoMaxFramerate, which tuning and
     * adaptation can change.
     */
    private static final int CAPTURE_WIDTH = 1280;
    private static final int CAPTURE_HEIGHT = 720;
    private static final int CAPTURE_FPS = 30;
    /**
     * Defaults for the bitrate fields. The video minimum and maximum also bound
     * adaptToViewerStats, whose steps never push the maximum bitrate below MIN_VIDEO_BITRATE or
     * above MAX_VIDEO_BITRATE.
     */
    private static final int START_VIDEO_BITRATE = 3_000_000;
    private static final int MIN_VIDEO_BITRATE = 1_200_000;
    private static final int MAX_VIDEO_BITRATE = 6_000_000;
    private static final int AUDIO_MIN_BITRATE = 64_000;
    private static final int AUDIO_MAX_BITRATE = 128_000;
    private static final int NETWORK_THREADS = 4;

    /**
     * Four daemon threads are shared by long and short work. While a session runs, startSession
     * (blocked in pollLoop) and statsLoop each hold one thread for good, so at most two remain for
     * candidate posts, renegotiation, tuning and video-mode switches, and a scheduled ICE restart
     * sleeps 6 s on one of those.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(
            NETWORK_THREADS,
            runnable -> {
                Thread thread = new Thread(runnable, "flashlink-net");
                // Daemon threads do not keep the process alive. onDestroy also calls shutdownNow
                // to interrupt them.
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Set by the first ACTION_START through compareAndSet and cleared only by stopSession's
     * getAndSet. A second start while running is ignored, teardown runs once, and both loops exit
     * when the flag turns false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Viewer ICE candidates that arrive before the answer has been applied. The list is guarded by
     * its own monitor together with remoteDescriptionSet, and it is flushed once
     * setRemoteDescription succeeds.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();

    private RoomApi.Room room;
    /**
     * Highest signal sequence already processed. It is passed to RoomApi.signals so each poll asks
     * only for newer signals, and recoverRoom resets it to 0 for a new room.
     */
    private long after;
    /**
     * Kept so createPeer can pass the projection result code to SharedScreenCapture.
     */
    private int projectionResultCode;
    private EglBase egl;
    private VideoCapturer capturer;
    private SurfaceTextureHelper textureHelper;
    private PeerConnectionFactory factory;
    private PeerConnection peer;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private VideoTrack videoTrack;
    private AudioTrack audioTrack;
    private RtpSender videoSender;
    private RtpSender audioSender;
    /**
     * False until an answer is applied, and cleared again by every ICE restart offer. While it is
     * false, incoming candidates are queued instead of added.
     */
    private boolean remoteDescriptionSet;

    private PowerManager.WakeLock wakeLock;
    /**
     * Written by onConnectionChange on a WebRTC callback thread. It is read by statsLoop,
     * controlObserver and the ICE restart job on other threads, hence volatile.
     */
    private volatile PeerConnection.PeerConnectionState connectionState =
            PeerConnection.PeerConnectionState.NEW;

    /**
     * Framing state for the current control channel. It is rebuilt for each new control channel
     * and each recovered room, and it is null when building it failed, which makes every send
     * helper return without sending.
     */
    private Flx3 flx3;
    private DataChannel control;
    /**
     * Start of the current control channel. State frames carry the milliseconds elapsed since this
     * time.
     */
    private long sessionStartedMs;
    private volatile boolean controlOpen;
    /**
     * Live encoder settings, seeded from the constants. applyTune and adaptToViewerStats rewrite
     * them from other threads, and configureVideoSender and configureAudioSender read them when
     * they push parameters to the senders.
     */
    private volatile int videoMinBitrateBps = MIN_VIDEO_BITRATE;
    private volatile int videoStartBitrateBps = START_VIDEO_BITRATE;
    private volatile int videoMaxBitrateBps = MAX_VIDEO_BITRATE;
    private volatile int videoMaxFramerate = CAPTURE_FPS;
    private volatile double videoScaleDownBy = 1.0;
    private volatile int audioMinBitrateBps = AUDIO_MIN_BITRATE;
    private volatile int audioMaxBitrateBps = AUDIO_MAX_BITRATE;
    private volatile String videoDegradation = "maintain_resolution";
    /**
     * JSON of the last applied tune, starting as an empty object and forwarded to
     * DiagnosticServer.
     */
    private volatile String tuneApplied = "{}";
    /**
     * System property values saved by rememberRockchipAudioRoute before the factory is built.
     * Values that are empty or null are not written back at teardown.
     */
    private String originalPlaybackRoute;
    private String originalSocPlaybackRoute;
    private String originalAudioBypass;
    private String originalAudioMultipath;
    /**
     * Guarded by this. It keeps at most one pending ICE restart job queued.
     */
    private boolean iceRestartScheduled;
    private JavaAudioDeviceModule audioDeviceModule;
    // Envío nativo de video por canal de datos.
    private volatile NativeMediaSender nativeMedia;
    /**
     * Set from the viewer's hello. Native media starts only when that hello asked for both
     * nativeVideo and mediaRequest.
     */
    private volatile boolean viewerNative;
    /**
     * Set once a native start has been tried, so later hellos or channel openings do not retry.
     * Only a new viewer's ready signal clears it.
     */
    private volatile boolean nativeAttempted;
    /**
     * The channel the native sender writes to. Its observer compares itself against this field, so
     * callbacks from a replaced channel are ignored.
     */
    private DataChannel mediaChannel;
    /**
     * Number of rooms recreated after the previous one disappeared. It is reported together with
     * the adaptive state.
     */
    private volatile long roomRecoveries;
    // Adaptación al estado del espectador.
    private volatile boolean adaptiveEnabled = false;
    /**
     * Net count of adaptive steps. It goes negative as steps are taken down, and steps back up are
     * taken only while it is below zero.
     */
    private volatile int adaptiveStep;
    private volatile String adaptiveState = "idle";
    /**
     * Time of the last adaptive decision, and the viewer's cumulative lost-packet count at that
     * time. The value -1 means no sample has been seen yet, so the first loss delta counts as
     * zero.
     */
    private long viewerStatsLastMs;
    private long viewerLostLast = -1;

    /**
     * Process-wide flag behind isSharing. It is set only after the offer has been posted, and it
     * is the first thing stopSession clears.
     */
    private static volatile boolean sharingActive;

    /**
     * Reads the static flag, so the answer does not depend on which instance is asked.
     */
    static boolean isSharing() {
        return sharingActive;
    }

    /**
     * Registers applyTune with DiagnosticServer before any session exists. Tuning that arrives
     * before start only changes the stored fields, because the configure methods return while the
     * senders are null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        DiagnosticServer.setControl(this::applyTune);
    }

    /**
     * Every path returns START_NOT_STICKY. A null intent is accepted and does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // A user stop revokes the room, while the stop in onDestroy does not.
        if (ACTION_STOP.equals(intent.getAction())) {
            stopSession(true);
            return START_NOT_STICKY;
        }
        if (ACTION_STATUS.equals(intent.getAction())) {
            // Reports ready with the room code only once the room exists. During startup, while
            // running is true but room is still null, this reports stopped.
            if (running.get() && room != null) {
                notifyStatus("ready", room.code, "Dile este código a la otra persona");
            } else {
                notifyStatus("stopped", null, "Transmisión finalizada");
            }
            return START_NOT_STICKY;
        }
        // compareAndSet turns a second START during a session into a no-op. The foreground
        // notification goes up on this thread, before the slow room and peer setup starts on the
        // pool.
        if (ACTION_START.equals(intent.getAction()) && running.compareAndSet(false, true)) {
            startForeground(
                    NOTIFICATION_ID,
                    notification("Preparando transmisión…"));
            // The result code is stored for createPeer and also captured for startSession. It is 0
            // when the extra is absent.
            int resultCode = projectionResultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
            Intent projectionData = intent.getParcelableExtra(EXTRA_RESULT_DATA);
            // startSession returns only when pollLoop ends, so this task holds a pool thread for
            // the whole session.
            network.execute(() -> startSession(resultCode, projectionData));
        }
        return START_NOT_STICKY;
    }

    /**
     * The order is required. createPeer needs room because createControlChannel derives its
     * framing from the room code, and createOffer posts to that room. Any exception, including a
     * missing projection, is reported raw to DiagnosticServer, turned into a user message by
     * friendly, and passed to fail, which stops the session and revokes the room.
     */
    private void startSession(int resultCode, Intent projectionData) {
        try {
            if (projectionData == null) {
                throw new Exception("Falta el permiso para compartir");
            }
            // These stage updates show how far startup got if an exception follows.
            DiagnosticServer.update("creating_room", null);
            room = RoomApi.create(this);
            DiagnosticServer.update("creating_video", null);
            createPeer(projectionData);
            DiagnosticServer.update("creating_offer", null);
            createOffer();
            // Runs on its own pool thread next to pollLoop and ends when running turns false.
            network.execute(this::statsLoop);
            sharingActive = true;
            DiagnosticServer.setSharing(true);
            notifyStatus("ready", room.code, "Dile este código a la otra persona");
            updateNotification("Código " + room.code);
            // Blocks this pool thread until running turns false or polling gives up.
            pollLoop();
        } catch (Exception error) {
            DiagnosticServer.update("error", error.toString());
            fail(friendly(error));
        }
    }

    /**
     * Builds everything in dependency order: the factory before the peer, the peer before tracks
     * and data channels, and codec preferences last, once addTrack has created the video
     * transceiver. The audio properties are saved first so that restoreRockchipAudioRoute can put
     * them back at teardown.
     */
    private void createPeer(Intent projectionData) throws Exception {
        rememberRockchipAudioRoute();
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(this)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions());
        egl = EglBase.create();
        // Audio needs RECORD_AUDIO. Without it no audio device module is built, the factory falls
        // back to its default, and no audio track is added. CAPTURE_AUDIO_OUTPUT only changes the
        // label reported to DiagnosticServer.
        boolean recordAudioGranted =
                checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
        boolean capturePermissionGranted =
                checkSelfPermission(Manifest.permission.CAPTURE_AUDIO_OUTPUT)
                        == PackageManager.PERMISSION_GRANTED;
        if (recordAudioGranted) {
            // Records the remote submix at 48 kHz, 16-bit stereo, with hardware echo cancellation
            // and noise suppression off, so the playback mix is sent unaltered. Record errors and
            // start or stop events go to DiagnosticServer.
            audioDeviceModule = JavaAudioDeviceModule.builder(this)
                    .setAudioSource(MediaRecorder.AudioSource.REMOTE_SUBMIX)
                    .setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
                    .setInputSampleRate(48_000)
                    .setUseStereoInput(true)
                    .setUseHardwareAcousticEchoCanceler(false)
                    .setUseHardwareNoiseSuppressor(false)
                    .setUseLowLatency(true)
                    .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                        @Override
                        public void onWebRtcAudioRecordInitError(String message) {
                            DiagnosticServer.updateAudioError("init: " + message);
                        }

                        @Override
                        public void onWebRtcAudioRecordStartError(
                                JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode,
                                String message) {
                            DiagnosticServer.updateAudioError("start: " + errorCode + ": " + message);
                        }

                        @Override
                        public void onWebRtcAudioRecordError(String message) {
                            DiagnosticServer.updateAudioError("runtime: " + message);
                        }
                    })
                    .setAudioRecordStateCallback(new JavaAudioDeviceModule.AudioRecordStateCallback() {
                        @Override
                        public void onWebRtcAudioRecordStart() {
                            DiagnosticServer.updateAudioRunning(true);
                        }

                        @Override
                        public void onWebRtcAudioRecordStop() {
                            DiagnosticServer.updateAudioRunning(false);
                        }
                    })
                    .createAudioDeviceModule();
        }
        // The encoder factory, the decoder factory and the capture texture helper all share one
        // EGL context.
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new RockchipVideoEncoderFactory(egl.getEglBaseContext()))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()));
        if (audioDeviceModule != null) {
            builder.setAudioDeviceModule(audioDeviceModule);
        }
        factory = builder.createPeerConnectionFactory();
        DiagnosticServer.updateAudio(
                recordAudioGranted,
                recordAudioGranted
                        ? (capturePermissionGranted
                                ? "remote_submix_privileged_48khz_stereo"
                                : "remote_submix_vendor_48khz_stereo")
                        : "record_permission_required");

        PeerConnection.IceServer stun =
                PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478")
                        .createIceServer();
        // Continual gathering with a pool of two keeps producing candidates after the offer, and
        // onIceCandidate posts each one as it appears. The screencast minimum matches
        // MIN_VIDEO_BITRATE, and suspension below the minimum bitrate is turned off.
        PeerConnection.RTCConfiguration configuration =
                new PeerConnection.RTCConfiguration(Collections.singletonList(stun));
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.iceCandidatePoolSize = 2;
        configuration.enableDscp = true;
        configuration.enableCpuOveruseDetection = true;
        configuration.suspendBelowMinBitrate = false;
        configuration.screencastMinBitrate = MIN_VIDEO_BITRATE;
        // A null peer throws here, which startSession's catch turns into fail.
        peer = factory.createPeerConnection(configuration, observer);
        if (peer == null) {
            throw new Exception("No se pudo crear la conexión de video");
        }

        // The callback handed to SharedScreenCapture stops the session and revokes the room.
        capturer = new SharedScreenCapture(
                projectionResultCode,
                projectionData,
                () -> stopSession(true));
        // The capturer renders into the helper's texture and feeds frames to the video source's
        // observer. Capture starts at 1280x720 and 30 fps before the track exists.
        textureHelper = SurfaceTextureHelper.create("FlashLinkCapture", egl.getEglBaseContext());
        videoSource = factory.createVideoSource(true);
        capturer.initialize(textureHelper, this, videoSource.getCapturerObserver());
        capturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS);
        // Holds a bright-screen wake lock for the session, which stopSession releases.
        keepScreenAwake();

        videoTrack = factory.createVideoTrack("flashlink-screen", videoSource);
        // Video and audio use the same stream id, and sender parameters can only be configured
        // after addTrack has returned the sender.
        videoSender = peer.addTrack(videoTrack, Collections.singletonList("flashlink"));
        configureVideoSender();
        if (recordAudioGranted) {
            audioSource = factory.createAudioSource(new MediaConstraints());
            audioTrack = factory.createAudioTrack("flashlink-audio", audioSource);
            audioSender = peer.addTrack(audioTrack, Collections.singletonList("flashlink"));
            configureAudioSender();
        }
        // Both channels are created before the offer so that they are part of the negotiated SDP.
        createControlChannel();
        createMediaChannel();
        preferHardwareH264();
    }

    /**
     * Does nothing without a room, because Flx3 is built from values that WatchSession derives
     * from the room code. The channel is ordered, and -1 leaves both retransmit limits unset. The
     * observer is bound to the channel instance it was registered on, so after processSignal
     * replaces control, the old channel's events reach neither controlObserver nor
     * handleControlMessage.
     */
    private void createControlChannel() {
        if (room == null) {
            return;
        }
        // Reset for every new control channel, so state timestamps start again for each viewer.
        sessionStartedMs = System.currentTimeMillis();
        try {
            flx3 = new Flx3(WatchSession.secret(room.code),
                    WatchSession.ownerPid(room.code),
                    WatchSession.viewerPid(room.code));
        } catch (Exception e) {
            flx3 = null;
            DiagnosticServer.update("control_error", e.toString());
            return;
        }
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        init.maxRetransmits = -1;
        init.maxRetransmitTimeMs = -1;
        control = peer.createDataChannel("flashlink", init);
        if (control == null) {
            DiagnosticServer.update("control_error", "no se pudo crear el canal FLX3");
            return;
        }
        final DataChannel own = control;
        own.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long previous) {}
            @Override public void onStateChange() {
                if (control == own) {
                    controlObserver.onStateChange();
                }
            }
            @Override public void onMessage(DataChannel.Buffer buffer) {
                if (control == own) {
                    handleControlMessage(buffer);
                }
            }
        });
        // Reports the framing channel id as lowercase hex.
        DiagnosticServer.update("control_ready", hex(flx3.channelId()));
    }

    // Mensajes JSON de la suite por el canal FLX3; best-effort.
    private void sendSuite(JSONObject msg) {
        Flx3 s = flx3; DataChannel ch = control;
        // Returns silently unless framing exists and the channel is OPEN. Messages sent before the
        // viewer connects are dropped, not queued.
        if (s == null || ch == null || ch.state() != DataChannel.State.OPEN) return;
        try {
            // The JSON is encoded by SuiteControl and framed as kind 1, the kind that
            // handleControlMessage reads suite JSON from.
            byte[] payload = SuiteControl.encode(msg);
            byte[] frame = s.encodeFrame(payload, Flx3.KIND_DATA, 0, false);
            ch.send(new DataChannel.Buffer(java.nio.ByteBuffer.wrap(frame), true));
        } catch (Exception ignored) {}
    }

    /**
     * Sent each time the control channel opens and in reply to every viewer hello, so the viewer
     * learns that this sender offers native video and media requests. All the fields are fixed.
     */
    private void announceCapabilities() {
        try {
            JSONObject hello = new JSONObject();
            hello.put("type", "hello"); hello.put("role", "sender");
            hello.put("version", SuiteControl.VERSION);
            hello.put("protocol", Flx3.VERSION); hello.put("nativeVideo", true);
            hello.put("mediaRequest", true); hello.put("audio", "webrtc-opus");
            hello.put("quic", false);
            sendSuite(hello);
        } catch (Exception ignored) {}
    }

    // Canal nativo: el emisor lo crea (igual que FLX3); el espectador solo
    // decide si lo usa (hello viewer / media-fallback).
    private void createMediaChannel() {
        if (peer == null) return;
        DataChannel.Init init = new DataChannel.Init();
        // Unordered with zero retransmits, so lost messages on this channel are never resent.
        init.ordered = false;
        init.maxRetransmits = 0;
        final DataChannel own = peer.createDataChannel("flashlink-media", init);
        // Assigned even when null, so a reference to the previous channel does not survive.
        mediaChannel = own;
        if (own == null) return;
        own.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long prev) {}
            @Override public void onMessage(DataChannel.Buffer buffer) {}
            // On open, native media starts only if the viewer's hello already asked for it; if the
            // hello comes later, handleControlMessage starts it instead. A close while native
            // media runs falls back to the WebRTC track. Both are posted to the pool because
            // startNativeMedia and fallbackVideo synchronize on the service.
            @Override public void onStateChange() {
                if (mediaChannel != own) return;
                if (own.state() == DataChannel.State.OPEN && viewerNative) {
                    network.execute(() -> startNativeMedia());
                } else if (own.state() == DataChannel.State.CLOSED && nativeMedia != null) {
                    network.execute(() -> fallbackVideo("media channel closed"));
                }
            }
        });
    }

    /**
     * Synchronized with fallbackVideo so a switch and a fallback never interleave. It runs at most
     * once per viewer because of nativeAttempted, and only with an open media channel and a viewer
     * that asked for native video. It stops WebRTC capture and detaches the track, builds a
     * NativeMediaSender at the current frame rate and start bitrate, and points the capturer at
     * the sender's surface. Any exception closes the half-built sender and calls fallbackVideo.
     */
    private synchronized void startNativeMedia() {
        if (!running.get() || nativeMedia != null || nativeAttempted
                || !viewerNative || mediaChannel == null
                || mediaChannel.state() != DataChannel.State.OPEN) return;
        nativeAttempted = true;
        NativeMediaSender sender = null;
        try {
            capturer.stopCapture();
            videoTrack.setEnabled(false);
            // setTrack(null, false) keeps the sender in place without giving up the track, so
            // fallbackVideo can attach the same track again.
            videoSender.setTrack(null, false);
            // This Flx3 instance is separate from the control channel's, but it is built from the
            // same room-derived values.
            Flx3 mediaFlx3 = new Flx3(WatchSession.secret(room.code),
                    WatchSession.ownerPid(room.code),
                    WatchSession.viewerPid(room.code));
            sender = new NativeMediaSender(CAPTURE_WIDTH, CAPTURE_HEIGHT,
                    videoMaxFramerate, videoStartBitrateBps, mediaFlx3,
                    mediaChannel, new NativeMediaSender.Listener() {
                        // Sender config and stats reach the viewer through the control channel. A
                        // reported failure is posted to the pool rather than handled inside the
                        // listener.
                        @Override public void config(JSONObject cfg) {
                            sendSuite(cfg);
                        }
                        @Override public void stats(JSONObject s) {
                            DiagnosticServer.updateMedia(s.toString());
                            sendSuite(s);
                        }
                        @Override public void failed(Exception e) {
                            network.execute(() -> fallbackVideo(e.toString()));
                        }
                    });
            ((SharedScreenCapture) capturer).useSurface(sender.surface());
            // Published before start, so a failure reported during start finds the sender and
            // fallbackVideo can close it.
            nativeMedia = sender;
            sender.start();
        } catch (Exception e) {
            if (sender != null) sender.close();
            nativeMedia = null;
            fallbackVideo(e.toString());
        }
    }

    /**
     * Resets to the WebRTC path and can be called repeatedly. It clears nativeMedia first, stops
     * capture and closes any native sender. Only when a session is still running and the capturer,
     * track and sender exist does it restart capture at videoMaxFramerate, reattach the track and
     * send a media-fallback message with the reason. A viewer reconnect calls it even when native
     * media never started, which simply restarts capture.
     */
    private synchronized void fallbackVideo(String reason) {
        NativeMediaSender sender = nativeMedia;
        nativeMedia = null;
        try { if (capturer != null) capturer.stopCapture(); } catch (Exception ignored) {}
        if (sender != null) sender.close();
        if (!running.get() || capturer == null || videoTrack == null
                || videoSender == null) return;
        try {
            capturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, videoMaxFramerate);
            videoTrack.setEnabled(true);
            videoSender.setTrack(videoTrack, false);
            JSONObject f = new JSONObject();
            f.put("type", "media-fallback"); f.put("mode", "webrtc");
            f.put("reason", reason);
            sendSuite(f);
            DiagnosticServer.updateMedia(f.toString());
        } catch (Exception e) {
            DiagnosticServer.update("media_error", e.toString());
        }
    }

    /**
     * Builds a state frame stamped with the time since the channel opened. When sending is true it
     * lists one stream (id 1, type 1, flags 0) and asks for an ack; otherwise both lists are empty
     * and no ack is asked for. Callers pass state 3 once the peer is CONNECTED and 1 otherwise.
     */
    private void sendControlState(int stateCode, boolean sending) {
        Flx3 s = flx3;
        DataChannel ch = control;
        if (s == null || ch == null || ch.state() != DataChannel.State.OPEN) {
            return;
        }
        long[] ids = sending ? new long[] { 1L } : new long[0];
        int[] types = sending ? new int[] { 1 } : new int[0];
        int[] flags = sending ? new int[] { 0 } : new int[0];
        try {
            byte[] payload = Flx3.encodeState(
                    stateCode,
                    System.currentTimeMillis() - sessionStartedMs,
                    ids, types, flags);
            byte[] frame = s.encodeFrame(payload, Flx3.KIND_STATE, sending ? Flx3.FLAG_ACK_REQUESTED : 0, false);
            ch.send(new DataChannel.Buffer(java.nio.ByteBuffer.wrap(frame), true));
        } catch (Exception ignored) {}
    }

    /**
     * The ack payload is only the sequence number encoded as a varint, framed as kind 2. If
     * anything fails, the ack is silently dropped.
     */
    private void sendControlAck(long ackSequence) {
        Flx3 s = flx3;
        DataChannel ch = control;
        if (s == null || ch == null || ch.state() != DataChannel.State.OPEN) {
            return;
        }
        try {
            byte[] frame = s.encodeFrame(Flx3.encodeVarint(ackSequence), Flx3.KIND_ACK, 0, false);
            ch.send(new DataChannel.Buffer(java.nio.ByteBuffer.wrap(frame), true));
        } catch (Exception ignored) {}
    }

    /**
     * Copies the buffer out and lets flx3 decode it, then dispatches on the frame kind. Kind 1
     * without flag value 4 carries suite JSON (viewer hello or media-fallback), kind 8 carries
     * media requests, kind 5 is echoed back with the same payload, kind 2 acks are logged, and
     * kind 7 carries viewer stats. Any frame that requests an ack gets one, including a frame
     * rejected as a replay.
     */
    private void handleControlMessage(DataChannel.Buffer buffer) {
        Flx3 s = flx3;
        if (s == null) {
            return;
        }
        byte[] frame = new byte[buffer.data.remaining()];
        buffer.data.get(frame);
        try {
            Flx3.Frame decoded = s.decodeFrame(frame);
            if (decoded.kind == Flx3.KIND_DATA
                    && (decoded.flags & Flx3.FLAG_FRAGMENT) == 0) {
                JSONObject msg = SuiteControl.decode(decoded.payload);
                if (msg != null && "hello".equals(msg.optString("type"))
                        && "viewer".equals(msg.optString("role"))) {
                    // Native video needs both flags. A later hello without them sets viewerNative
                    // back to false, and every viewer hello is answered with announceCapabilities.
                    viewerNative = msg.optBoolean("nativeVideo")
                            && msg.optBoolean("mediaRequest");
                    if (viewerNative) network.execute(() -> startNativeMedia());
                    announceCapabilities();
                } else if (msg != null && "media-fallback".equals(msg.optString("type"))) {
                    network.execute(() -> fallbackVideo("viewer decoder unavailable"));
                }
            } else if (decoded.kind == Flx3.KIND_REQUEST && viewerNative
                    && nativeMedia != null) {
                Flx3.MediaRequest req = Flx3.decodeMediaRequest(decoded.payload);
                if (req.what == Flx3.REQUEST_KEYFRAME
                        && req.stream == Flx3.STREAM_VIDEO) {
                    nativeMedia.requestKeyframe();
                }
            } else if (decoded.kind == Flx3.KIND_PING && decoded.payload.length > 0) {
                byte[] echo = s.encodeFrame(decoded.payload, Flx3.KIND_PING,
                        0, false);
                DataChannel ch = control;
                if (ch != null && ch.state() == DataChannel.State.OPEN) {
                    ch.send(new DataChannel.Buffer(java.nio.ByteBuffer.wrap(echo), true));
                }
            } else if (decoded.kind == Flx3.KIND_ACK) {
                DiagnosticServer.update("control_ack", "seq=" + decoded.sequence);
            } else if (decoded.kind == Flx3.KIND_STATS) {
                // Telemetría del receptor.
                try {
                    Flx3.Stats vs = Flx3.decodeStats(decoded.payload);
                    DiagnosticServer.updateViewerStats(
                            vs.rttMs, vs.jitterBufferMs, vs.audioJitterMs,
                            vs.fps, vs.framesDecoded, vs.packetsLost);
                    // Adaptation only drives the WebRTC encoder, so stats that arrive in native
                    // mode are reported but change nothing.
                    if (nativeMedia == null) adaptToViewerStats(vs);
                } catch (Exception ignored) {}
            }
            if (decoded.ackRequested()) {
                sendControlAck(decoded.sequence);
            }
        } catch (Flx3.ReplayException replay) {
            if (replay.frame != null && replay.frame.ackRequested()) {
                sendControlAck(replay.frame.sequence);
            }
        } catch (Exception ignored) {
            // Un mensaje de control inválido no interrumpe la sesión WebRTC.
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; for example, bytes 0x0A and
     * 0xFF give "0aff".
     */
    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte value : data) {
            builder.append(Character.forDigit((value >> 4) & 0xF, 16));
            builder.append(Character.forDigit(value & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * Restricts the video transceiver's codec list to the H264 entries plus the rtx entries whose
     * apt parameter names an H264 payload type, with all H264 entries first. For example, if H264
     * uses payload types 102 and 127, rtx entries with apt=102 or apt=127 are kept and every other
     * codec is dropped. Only the first video transceiver is set, and the outcome or error goes to
     * DiagnosticServer.
     */
    private void preferHardwareH264() {
        try {
            RtpCapabilities capabilities = factory.getRtpSenderCapabilities(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            List<RtpCapabilities.CodecCapability> ordered = new ArrayList<>();
            Set<String> h264PayloadTypes = new HashSet<>();
            for (RtpCapabilities.CodecCapability codec : capabilities.codecs) {
                if ("H264".equalsIgnoreCase(codec.name)) {
                    ordered.add(codec);
                    h264PayloadTypes.add(String.valueOf(codec.preferredPayloadType));
                }
            }
            for (RtpCapabilities.CodecCapability codec : capabilities.codecs) {
                // apt is a string parameter, which is why the H264 payload types were collected as
                // strings.
                String aptPayload = codec.parameters == null ? null : codec.parameters.get("apt");
                if ("rtx".equalsIgnoreCase(codec.name)
                        && h264PayloadTypes.contains(aptPayload)) {
                    ordered.add(codec);
                }
            }
            if (ordered.isEmpty()) {
                DiagnosticServer.updateCodecPreference("H264", false, "H264 no disponible");
                return;
            }
            for (RtpTransceiver transceiver : peer.getTransceivers()) {
                if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    RtcError error = transceiver.setCodecPreferences(ordered);
                    DiagnosticServer.updateCodecPreference(
                            "H264",
                            error.isSuccess(),
                            error.isSuccess() ? null : error.error().getMessage());
                    return;
                }
            }
            DiagnosticServer.updateCodecPreference("H264", false, "No se encontró el transceptor de video");
        } catch (Exception e) {
            DiagnosticServer.updateCodecPreference("H264", false, e.toString());
        }
    }

    /**
     * Copies the live tuning fields into every encoding of the video sender and the overall
     * bitrate into the peer. The profile is reported as applied only when both calls succeed. It
     * returns without effect until the sender exists.
     */
    private void configureVideoSender() {
        if (videoSender == null) {
            return;
        }
        RtpParameters parameters = videoSender.getParameters();
        parameters.degradationPreference = degradation(videoDegradation);
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.active = true;
            encoding.bitratePriority = 2.0;
            encoding.minBitrateBps = videoMinBitrateBps;
            encoding.maxBitrateBps = videoMaxBitrateBps;
            encoding.maxFramerate = videoMaxFramerate;
            encoding.scaleResolutionDownBy = videoScaleDownBy;
        }
        boolean parametersApplied = videoSender.setParameters(parameters);
        boolean bitrateApplied = peer.setBitrate(
                videoMinBitrateBps, videoStartBitrateBps, videoMaxBitrateBps);
        DiagnosticServer.updateProfile(
                CAPTURE_WIDTH,
                CAPTURE_HEIGHT,
                videoMaxFramerate,
                videoMinBitrateBps,
                videoStartBitrateBps,
                videoMaxBitrateBps,
                parametersApplied && bitrateApplied);
        DiagnosticServer.updateSenderParams(true, encodeSenderParameters(videoSender));
    }

    /**
     * Maps a case-insensitive name to a preference. Null, unknown names and "maintain_resolution"
     * give MAINTAIN_RESOLUTION, while "disabled" gives null, which encodeSenderParameters later
     * reports as JSON null.
     */
    private static RtpParameters.DegradationPreference degradation(String value) {
        if (value == null) {
            return RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
        }
        switch (value.toLowerCase(Locale.US)) {
            case "maintain_framerate":
                return RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
            case "balanced":
                return RtpParameters.DegradationPreference.BALANCED;
            case "disabled":
                return null;
            case "maintain_resolution":
            default:
                return RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
        }
    }

    /**
     * Called by DiagnosticServer with a JSON object. Only the keys that are present change, each
     * clamped: video bitrates to 200 kbps–20 Mbps, frame rate to 5–60, scale-down to 1–4, audio
     * bitrates to 6–510 kbps. For example, videoMaxFramerate 120 becomes 60 and videoScaleDownBy
     * 0.5 becomes 1.0. The returned object lists the resulting values and whether each sender
     * exists yet.
     */
    private JSONObject applyTune(JSONObject payload) {
        if (payload.has("videoMinBitrateBps")) {
            videoMinBitrateBps = clampInt(
                    payload.optInt("videoMinBitrateBps", videoMinBitrateBps), 200_000, 20_000_000);
        }
        if (payload.has("videoStartBitrateBps")) {
            videoStartBitrateBps = clampInt(
                    payload.optInt("videoStartBitrateBps", videoStartBitrateBps), 200_000, 20_000_000);
        }
        if (payload.has("videoMaxBitrateBps")) {
            videoMaxBitrateBps = clampInt(
                    payload.optInt("videoMaxBitrateBps", videoMaxBitrateBps), 200_000, 20_000_000);
        }
        if (payload.has("videoMaxFramerate")) {
            videoMaxFramerate = clampInt(
                    payload.optInt("videoMaxFramerate", videoMaxFramerate), 5, 60);
        }
        if (payload.has("videoScaleDownBy")) {
            videoScaleDownBy = Math.max(1.0, Math.min(4.0,
                    payload.optDouble("videoScaleDownBy", videoScaleDownBy)));
        }
        if (payload.has("videoDegradationPreference")) {
            // The name is stored as given; degradation decides later how an unknown name maps.
            videoDegradation = payload.optString(
                    "videoDegradationPreference", videoDegradation);
        }
        if (payload.has("audioMinBitrateBps")) {
            audioMinBitrateBps = clampInt(
                    payload.optInt("audioMinBitrateBps", audioMinBitrateBps), 6_000, 510_000);
        }
        if (payload.has("audioMaxBitrateBps")) {
            audioMaxBitrateBps = clampInt(
                    payload.optInt("audioMaxBitrateBps", audioMaxBitrateBps), 6_000, 510_000);
        }
        if (payload.has("adaptiveEnabled")) {
            adaptiveEnabled = payload.optBoolean("adaptiveEnabled", adaptiveEnabled);
        }
        // If audio min exceeds audio max it drops to the max; for example, min 200000 with max
        // 100000 leaves both at 100000.
        if (audioMinBitrateBps > audioMaxBitrateBps) {
            audioMinBitrateBps = audioMaxBitrateBps;
        }
        // Reconfiguration is posted to the pool, so this call returns without waiting on WebRTC.
        network.execute(() -> {
            try { configureVideoSender(); } catch (Exception ignored) {}
            try { configureAudioSender(); } catch (Exception ignored) {}
        });
        JSONObject applied = new JSONObject();
        try {
            applied.put("videoMinBitrateBps", videoMinBitrateBps);
            applied.put("videoStartBitrateBps", videoStartBitrateBps);
            applied.put("videoMaxBitrateBps", videoMaxBitrateBps);
            applied.put("videoMaxFramerate", videoMaxFramerate);
            applied.put("videoScaleDownBy", videoScaleDownBy);
            applied.put("videoDegradationPreference", videoDegradation);
            applied.put("audioMinBitrateBps", audioMinBitrateBps);
            applied.put("audioMaxBitrateBps", audioMaxBitrateBps);
            applied.put("adaptiveEnabled", adaptiveEnabled);
            applied.put("videoSenderReady", videoSender != null);
            applied.put("audioSenderReady", audioSender != null);
            applied.put("updatedAt", System.currentTimeMillis());
            // If building the JSON throws, tuneApplied keeps its previous value.
            tuneApplied = applied.toString();
        } catch (Exception ignored) {}
        DiagnosticServer.updateControl(tuneApplied);
        return applied;
    }

    /**
     * min is applied last, so it wins when min exceeds max.
     */
    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Ajusta bitrate máximo y fps según las estadísticas del receptor,
    // como mucho un paso cada 1,5 s.
    private void adaptToViewerStats(Flx3.Stats vs) {
        if (!adaptiveEnabled) return;
        long now = System.currentTimeMillis();
        if (now - viewerStatsLastMs < 1500) return;
        viewerStatsLastMs = now;
        // Loss is the rise in the viewer's cumulative count since the last sample, floored at 0 so
        // a counter that goes down does not count as negative loss.
        long lostDelta = viewerLostLast < 0 ? 0
                : Math.max(0, vs.packetsLost - viewerLostLast);
        viewerLostLast = vs.packetsLost;
        // A jitterBufferMs of 65535 is excluded from both jitter tests. Stressed means more than
        // 140 ms or more than 3 new lost packets; healthy means under 60 ms and no new loss;
        // anything in between only holds.
        boolean stressed = (vs.jitterBufferMs != Flx3.STATS_UNKNOWN
                && vs.jitterBufferMs > 140) || lostDelta > 3;
        boolean healthy = (vs.jitterBufferMs == Flx3.STATS_UNKNOWN
                || vs.jitterBufferMs < 60) && lostDelta == 0;
        int prevMax = videoMaxBitrateBps;
        int prevFps = videoMaxFramerate;
        // Under stress the bitrate drops first, by 20% but not below MIN_VIDEO_BITRATE, and only
        // then the frame rate, by 5 down to 15. For example, 3,000,000 goes to 2,400,000,
        // 1,920,000, 1,536,000, 1,228,800 and then 1,200,000, after which fps goes 30, 25, 20, 15.
        if (stressed) {
            if (videoMaxBitrateBps > MIN_VIDEO_BITRATE) {
                videoMaxBitrateBps = Math.max(MIN_VIDEO_BITRATE,
                        (int) (videoMaxBitrateBps * 0.8));
                adaptiveStep--;
                adaptiveState = "down_bitrate";
            } else if (videoMaxFramerate > 15) {
                videoMaxFramerate = Math.max(15, videoMaxFramerate - 5);
                adaptiveStep--;
                adaptiveState = "down_fps";
            } else adaptiveState = "floor";
        } else if (healthy && adaptiveStep < 0) {
            if (videoMaxBitrateBps < MAX_VIDEO_BITRATE) {
                videoMaxBitrateBps = Math.min(MAX_VIDEO_BITRATE,
                        (int) (videoMaxBitrateBps * 1.1) + 100_000);
                adaptiveStep++;
                adaptiveState = "up_bitrate";
            } else if (videoMaxFramerate < CAPTURE_FPS) {
                videoMaxFramerate = Math.min(CAPTURE_FPS, videoMaxFramerate + 5);
                adaptiveStep++;
                adaptiveState = "up_fps";
            } else { adaptiveStep = 0; adaptiveState = "idle"; }
        } else adaptiveState = healthy ? "idle" : "hold";
        // A reconfigure is posted only when the bitrate or frame rate actually changed.
        if (videoMaxBitrateBps != prevMax || videoMaxFramerate != prevFps) {
            network.execute(() -> {
                try { configureVideoSender(); } catch (Exception ignored) {}
            });
        }
        DiagnosticServer.updateAdaptive(adaptiveState, adaptiveStep,
                videoMaxBitrateBps, videoMaxFramerate, lostDelta,
                vs.jitterBufferMs, roomRecoveries);
    }

    // Crea una sala nueva cuando la actual deja de existir.
    private void recoverRoom() {
        try {
            room = RoomApi.create(this);
            after = 0; // sala nueva, cola nueva
            roomRecoveries++;
            // Framing is rebuilt for the new code, while the existing peer and channels stay. If
            // building it fails, the previous flx3 is kept.
            try {
                flx3 = new Flx3(WatchSession.secret(room.code),
                        WatchSession.ownerPid(room.code),
                        WatchSession.viewerPid(room.code));
            } catch (Exception ignored) {}
            notifyStatus("ready", room.code,
                    "Dile este código a la otra persona");
            updateNotification("Código " + room.code);
            DiagnosticServer.update("ready", null);
        } catch (Exception e) {
            // A failed create leaves the old room in place; pollLoop keeps polling and retries
            // after the next error.
            DiagnosticServer.update("reconnecting", e.toString());
        }
    }

    /**
     * Applies the audio bitrate fields to every audio encoding. The setParameters result is not
     * reported, only the resulting parameter snapshot.
     */
    private void configureAudioSender() {
        if (audioSender == null) {
            return;
        }
        RtpParameters parameters = audioSender.getParameters();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.active = true;
            encoding.minBitrateBps = audioMinBitrateBps;
            encoding.maxBitrateBps = audioMaxBitrateBps;
        }
        audioSender.setParameters(parameters);
        DiagnosticServer.updateSenderParams(false, encodeSenderParameters(audioSender));
    }

    /**
     * Snapshots the sender's current parameters as JSON for diagnostics, writing JSON null for
     * unset optional fields. Any failure yields an empty object rather than a partial one.
     */
    private static String encodeSenderParameters(RtpSender sender) {
        JSONObject snapshot = new JSONObject();
        try {
            RtpParameters parameters = sender.getParameters();
            snapshot.put("degradationPreference", parameters.degradationPreference == null
                    ? JSONObject.NULL
                    : parameters.degradationPreference.toString());
            JSONArray encodings = new JSONArray();
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                JSONObject item = new JSONObject();
                item.put("active", encoding.active);
                item.put("maxBitrateBps", encoding.maxBitrateBps == null
                        ? JSONObject.NULL : encoding.maxBitrateBps);
                item.put("minBitrateBps", encoding.minBitrateBps == null
                        ? JSONObject.NULL : encoding.minBitrateBps);
                item.put("maxFramerate", encoding.maxFramerate == null
                        ? JSONObject.NULL : encoding.maxFramerate);
                item.put("scaleResolutionDownBy", encoding.scaleResolutionDownBy == null
                        ? JSONObject.NULL : encoding.scaleResolutionDownBy);
                encodings.put(item);
            }
            snapshot.put("encodings", encodings);
            JSONArray codecs = new JSONArray();
            for (RtpParameters.Codec codec : parameters.codecs) {
                JSONObject item = new JSONObject();
                item.put("name", codec.name);
                item.put("payloadType", codec.payloadType);
                item.put("clockRate", codec.clockRate == null
                        ? JSONObject.NULL : codec.clockRate);
                item.put("numChannels", codec.numChannels == null
                        ? JSONObject.NULL : codec.numChannels);
                codecs.put(item);
            }
            snapshot.put("codecs", codecs);
        } catch (Exception ignored) {
            snapshot = new JSONObject();
        }
        return snapshot.toString();
    }

    /**
     * Wakes the screen and keeps it bright for the session. The lock is not reference counted, so
     * the single release in stopSession frees it. Any failure just leaves wakeLock null.
     */
    private void keepScreenAwake() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager == null) {
                return;
            }
            wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "flashlink:share");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        } catch (Exception ignored) {
            wakeLock = null;
        }
    }

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}

        // Each local candidate is posted to the room from the pool as soon as it is found.
        // Candidates found after running or room has been cleared are dropped, and room is read
        // when the job runs, not when the candidate appeared.
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (!running.get() || room == null) {
                return;
            }
            network.execute(() -> {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("candidate", candidate.sdp);
                    payload.put("sdpMid", candidate.sdpMid);
                    payload.put("sdpMLineIndex", candidate.sdpMLineIndex);
                    RoomApi.signal(ShareService.this, room, "candidate", payload);
                } catch (Exception ignored) {}
            });
        }

        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel dataChannel) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}

        // CONNECTED tells the app and sends a state frame that lists a stream. DISCONNECTED or
        // FAILED schedule an ICE restart, and other states are only stored.
        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            connectionState = state;
            if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                notifyStatus(
                        "connected",
                        room == null ? null : room.code,
                        "La otra persona ya está viendo");
                sendControlState(3, true);
            } else if (state == PeerConnection.PeerConnectionState.DISCONNECTED
                    || state == PeerConnection.PeerConnectionState.FAILED) {
                scheduleIceRestart();
            }
        }
    };

    /**
     * State events reach this observer only through the per-channel wrapper in
     * createControlChannel. On open it sends the current state and announces capabilities, and
     * controlOpen gates the periodic state frames in statsLoop.
     */
    private final DataChannel.Observer controlObserver = new DataChannel.Observer() {
        @Override public void onBufferedAmountChange(long previous) {}

        @Override
        public void onStateChange() {
            DataChannel channel = control;
            if (channel == null) {
                return;
            }
            DataChannel.State state = channel.state();
            if (state == DataChannel.State.OPEN) {
                controlOpen = true;
                sendControlState(connectionState == PeerConnection.PeerConnectionState.CONNECTED
                        ? 3 : 1, false);
                announceCapabilities();
            } else if (state == DataChannel.State.CLOSED) {
                controlOpen = false;
            }
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            handleControlMessage(buffer);
        }
    };

    /**
     * Every 2 s, while running, asks the current peer for stats asynchronously. If the control
     * channel is open it also sends a state frame: 3 when connected, 1 otherwise. An interrupt, as
     * from shutdownNow, ends the loop.
     */
    private void statsLoop() {
        while (running.get()) {
            PeerConnection currentPeer = peer;
            if (currentPeer != null) {
                currentPeer.getStats(report -> {
                    // Snapshot completo de las estadísticas, agrupado por tipo e id.
                    JSONObject fullReport = new JSONObject();
                    for (RTCStats stat : report.getStatsMap().values()) {
                        JSONObject item = new JSONObject();
                        for (Map.Entry<String, Object> member :
                                stat.getMembers().entrySet()) {
                            Object value = member.getValue();
                            // Only scalar members are kept; arrays and maps are skipped.
                            if (!(value instanceof Number)
                                    && !(value instanceof Boolean)
                                    && !(value instanceof String)) {
                                continue;
                            }
                            try {
                                item.put(member.getKey(), value);
                            } catch (Exception ignored) {}
                        }
                        // Entries are grouped first by stats type and then by stats id, creating
                        // each type group on first use.
                        JSONObject byId = fullReport.optJSONObject(stat.getType());
                        if (byId == null) {
                            byId = new JSONObject();
                            try { fullReport.put(stat.getType(), byId); }
                            catch (Exception ignored) {}
                        }
                        try { byId.put(stat.getId(), item); }
                        catch (Exception ignored) {}
                    }
                    DiagnosticServer.updateFullStats(fullReport.toString());

                    // Outbound RTP entries are split by kind, or by mediaType when kind is absent,
                    // into the video and audio diagnostics.
                    for (RTCStats stat : report.getStatsMap().values()) {
                        if (!"outbound-rtp".equals(stat.getType())) {
                            continue;
                        }
                        Object kind = stat.getMembers().get("kind");
                        if (kind == null) {
                            kind = stat.getMembers().get("mediaType");
                        }
                        if ("video".equals(String.valueOf(kind))) {
                            DiagnosticServer.updateStats(stat.getTimestampUs(), stat.getMembers());
                        } else if ("audio".equals(String.valueOf(kind))) {
                            DiagnosticServer.updateAudioStats(stat.getMembers());
                        }
                    }
                });
            }
            if (controlOpen) {
                sendControlState(connectionState == PeerConnection.PeerConnectionState.CONNECTED
                        ? 3 : 1, false);
            }
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void createOffer() throws Exception {
        createOffer(false);
    }

    /**
     * Sends an ICE restart offer; any failure, including a timeout, is swallowed.
     */
    private void renegotiate() {
        try {
            createOffer(true);
        } catch (Exception ignored) {}
    }

    /**
     * Blocks the caller until the offer is created and set locally, an error arrives, or 10 s
     * pass, waiting in 1 s slices and rechecking the deadline. The SDP goes through
     * tuneOpusForMedia before it is set locally, so the local and posted descriptions match. For a
     * restart, queued candidates are dropped and remoteDescriptionSet is cleared first, so viewer
     * candidates arriving before the new answer are queued.
     */
    private void createOffer(boolean iceRestart) throws Exception {
        MediaConstraints constraints = new MediaConstraints();
        if (iceRestart) {
            constraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("IceRestart", "true"));
            synchronized (pendingCandidates) {
                pendingCandidates.clear();
                remoteDescriptionSet = false;
            }
        }
        final Object lock = new Object();
        final SessionDescription[] result = new SessionDescription[1];
        final String[] error = new String[1];
        peer.createOffer(new SimpleSdpObserver() {
            @Override public void onCreateSuccess(SessionDescription offer) {
                SessionDescription tuned = new SessionDescription(
                        offer.type, tuneOpusForMedia(offer.description));
                peer.setLocalDescription(new SimpleSdpObserver() {
                    @Override public void onSetSuccess() {
                        synchronized (lock) { result[0] = tuned; lock.notifyAll(); }
                    }
                    @Override public void onSetFailure(String message) {
                        synchronized (lock) { error[0] = message; lock.notifyAll(); }
                    }
                }, tuned);
            }
            @Override public void onCreateFailure(String message) {
                synchronized (lock) { error[0] = message; lock.notifyAll(); }
            }
        }, constraints);
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + 10_000;
            while (result[0] == null && error[0] == null
                    && System.currentTimeMillis() < deadline) {
                lock.wait(1_000);
            }
        }
        if (result[0] == null) {
            // A timeout with no error gives a fixed message; a create or set failure passes its
            // own message up.
            throw new Exception(error[0] == null ? "Tiempo agotado creando video" : error[0]);
        }
        JSONObject payload = new JSONObject();
        payload.put("type", result[0].type.canonicalForm());
        payload.put("sdp", result[0].description);
        RoomApi.signal(this, room, "offer", payload);
    }

    // Reescribe el fmtp de Opus estéreo 48 kHz de la oferta: estéreo,
    // techo de 128 kbps, sin DTX, con FEC y minptime 10. Conserva el resto
    // de parámetros existentes.
    private String tuneOpusForMedia(String offerSdp) {
        // The -1 limit keeps trailing empty strings, so joining again with CRLF restores the final
        // line ending.
        String[] lines = offerSdp.split("\\r\\n", -1);
        String pt = null;
        for (String line : lines) {
            // Only the first Opus 48000/2 rtpmap counts; without one the SDP is returned
            // unchanged.
            if (line.matches("(?i)^a=rtpmap:[0-9]+ opus/48000/2$")) {
                pt = line.substring("a=rtpmap:".length(), line.indexOf(' '));
                break;
            }
        }
        if (pt == null) {
            return offerSdp;
        }
        String prefix = "a=fmtp:" + pt + " ";
        List<String> output = new ArrayList<>();
        // An fmtp line that the offer already has is rewritten in place, so none is added then.
        boolean emitted = Arrays.stream(lines).anyMatch(line -> line.startsWith(prefix));
        for (String line : lines) {
            // An existing fmtp line keeps its other parameters after the forced ones. For example,
            // "minptime=20;useinbandfec=0;foo=1" is stripped down to "foo=1" and ends up as the
            // fixed list followed by ";foo=1".
            if (line.startsWith(prefix)) {
                String existing = line.substring(prefix.length());
                existing = existing.replaceAll(
                        "(?i)(^|;)(stereo|sprop-stereo|maxaveragebitrate|usedtx|useinbandfec|minptime)=[^;]*", "")
                        .replaceAll("^;+|;+$", "");
                output.add(prefix
                        + "stereo=1;sprop-stereo=1;maxaveragebitrate=128000"
                        + ";usedtx=0"
                        + ";useinbandfec=1;minptime=10"
                        + (existing.isEmpty() ? "" : ";" + existing));
                emitted = true;
            } else {
                output.add(line);
                // When the offer has no fmtp line for Opus, one with only the forced parameters is
                // added right after the rtpmap.
                if (!emitted && line.startsWith("a=rtpmap:" + pt + " ")) {
                    output.add(prefix
                            + "stereo=1;sprop-stereo=1;maxaveragebitrate=128000"
                            + ";usedtx=0"
                            + ";useinbandfec=1;minptime=10");
                    emitted = true;
                }
            }
        }
        return TextUtils.join("\r\n", output);
    }

    /**
     * Polls for signals newer than after, handles each in order, and sleeps 300 ms only when
     * nothing arrived. Errors whose message mentions "code unavailable" or "room" create a new
     * room. Other errors back off 300 ms times the failure count, capped at 5 s, and the 40th
     * failure in a row ends the session. That means about 156 s of waiting in total: 40.8 s over
     * the first 16 failures, then 23 waits of 5 s.
     */
    private void pollLoop() {
        int failures = 0;
        while (running.get()) {
            try {
                JSONArray signals = RoomApi.signals(this, room, after);
                for (int index = 0; index < signals.length(); index++) {
                    JSONObject signal = signals.getJSONObject(index);
                    processSignal(signal);
                    // after advances one signal at a time, so if processing throws mid-batch, the
                    // next poll resumes at the signal that failed.
                    after = Math.max(after, signal.getLong("sequence"));
                }
                failures = 0;
                if (signals.length() == 0) {
                    Thread.sleep(300L);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception error) {
                if (!running.get()) {
                    return;
                }
                String message = String.valueOf(error.getMessage());
                if (message.contains("code unavailable") || message.contains("room")) {
                    // La sala ya no existe: se crea una nueva con código nuevo.
                    recoverRoom();
                    try {
                        Thread.sleep(1_000L);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    failures = 0;
                    continue;
                }
                failures++;
                // Un corte breve se reintenta con espera creciente antes de rendirse.
                DiagnosticServer.update("reconnecting", error.toString());
                if (failures >= 40) {
                    fail("La transmisión perdió la conexión");
                    return;
                }
                long backoff = 300L * failures;
                try {
                    Thread.sleep(Math.min(5_000L, backoff));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }
            // A successful poll clears a reconnecting status that an earlier failure left.
            if (DiagnosticServer.isReconnecting()) {
                DiagnosticServer.update("sharing", null);
            }
            failures = 0;
        }
    }

    private void processSignal(JSONObject signal) throws Exception {
        if ("ready".equals(signal.getString("type"))) {
            // Espectador nuevo: vuelve a WebRTC, recrea los canales y
            // renegocia. Todo va en el executor para no bloquear el sondeo.
            network.execute(() -> {
                fallbackVideo("viewer reconnect");
                viewerNative = false;
                nativeAttempted = false;
                // The fields are nulled before the old channels close, so the old channels' state
                // callbacks, filtered by identity, are ignored. The new channels exist before
                // renegotiating, so they appear in the new offer.
                DataChannel staleControl = control;
                DataChannel staleMedia = mediaChannel;
                control = null;
                mediaChannel = null;
                controlOpen = false;
                if (staleControl != null) staleControl.close();
                if (staleMedia != null) staleMedia.close();
                createControlChannel();
                createMediaChannel();
                renegotiate();
            });
            return;
        }
        // Every signal other than ready must carry a payload object, or getJSONObject throws into
        // pollLoop's error handling.
        JSONObject payload = signal.getJSONObject("payload");
        if ("answer".equals(signal.getString("type"))) {
            SessionDescription answer = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                    payload.getString("sdp"));
            // Queued candidates are flushed under the same lock that the candidate branch uses, so
            // none fall between setting the flag and the flush.
            peer.setRemoteDescription(new SimpleSdpObserver() {
                @Override public void onSetSuccess() {
                    synchronized (pendingCandidates) {
                        remoteDescriptionSet = true;
                        for (IceCandidate candidate : pendingCandidates) {
                            peer.addIceCandidate(candidate);
                        }
                        pendingCandidates.clear();
                    }
                }
                @Override public void onSetFailure(String error) {
                    // A rejected answer ends the session and revokes the room.
                    fail("No se pudo conectar al espectador");
                }
            }, answer);
        } else if ("candidate".equals(signal.getString("type"))) {
            // A missing sdpMid becomes null.
            IceCandidate candidate = new IceCandidate(
                    payload.optString("sdpMid", null),
                    payload.getInt("sdpMLineIndex"),
                    payload.getString("candidate"));
            synchronized (pendingCandidates) {
                if (remoteDescriptionSet) {
                    peer.addIceCandidate(candidate);
                } else {
                    pendingCandidates.add(candidate);
                }
            }
        }
    }

    /**
     * Collapses repeated DISCONNECTED or FAILED events into one job. The job waits 6 s, clears the
     * flag and renegotiates with an ICE restart only if the connection is still DISCONNECTED or
     * FAILED, so a drop that recovers within that time triggers nothing.
     */
    private void scheduleIceRestart() {
        synchronized (this) {
            if (!running.get() || iceRestartScheduled) {
                return;
            }
            iceRestartScheduled = true;
        }
        network.execute(() -> {
            try {
                // An interrupt still falls through to the running check below.
                Thread.sleep(6_000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                iceRestartScheduled = false;
            }
            PeerConnection.PeerConnectionState state = connectionState;
            if (!running.get()) {
                return;
            }
            if (state == PeerConnection.PeerConnectionState.DISCONNECTED
                    || state == PeerConnection.PeerConnectionState.FAILED) {
                renegotiate();
            }
        });
    }

    /**
     * Runs its teardown once; the getAndSet makes any later call, such as the one from onDestroy,
     * only call stopSelf. Order matters: native media and capture stop first, a close frame goes
     * out while the control channel is still open, the peer is closed and disposed before the
     * tracks, sources, capturer, helper and factory, and the EGL context is released last. The
     * room is revoked in the background only when revokeRoom is true.
     */
    private void stopSession(boolean revokeRoom) {
        if (!running.getAndSet(false)) {
            stopSelf();
            return;
        }
        sharingActive = false;
        DiagnosticServer.setSharing(false);
        RoomApi.Room closingRoom = room;
        // Clearing room here makes onIceCandidate and createControlChannel return early during
        // teardown.
        room = null;
        // The revoke gets its own thread: onDestroy's shutdownNow would drop it from the pool's queue.
        if (revokeRoom && closingRoom != null) {
            new Thread(() -> RoomApi.revoke(this, closingRoom), "flashlink-revoke").start();
        }
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {}
            wakeLock = null;
        }
        try {
            if (capturer != null) {
                capturer.stopCapture();
            }
        } catch (Exception ignored) {}
        NativeMediaSender nativeStop = nativeMedia;
        nativeMedia = null;
        if (nativeStop != null) nativeStop.close();
        if (mediaChannel != null) mediaChannel.close();
        mediaChannel = null;
        if (audioTrack != null) {
            audioTrack.setEnabled(false);
        }
        if (videoTrack != null) {
            videoTrack.setEnabled(false);
        }
        if (control != null && flx3 != null && control.state() == DataChannel.State.OPEN) {
            try {
                // An empty kind 6 frame is sent just before the control channel is closed.
                byte[] close = flx3.encodeFrame(new byte[0], Flx3.KIND_BYE, 0, false);
                control.send(new DataChannel.Buffer(java.nio.ByteBuffer.wrap(close), true));
            } catch (Exception ignored) {}
        }
        if (control != null) control.close();
        if (peer != null) peer.close();
        if (peer != null) peer.dispose();
        if (audioTrack != null) audioTrack.dispose();
        if (videoTrack != null) videoTrack.dispose();
        if (audioSource != null) audioSource.dispose();
        if (videoSource != null) videoSource.dispose();
        if (capturer != null) capturer.dispose();
        if (textureHelper != null) {
            textureHelper.dispose();
        }
        if (factory != null) factory.dispose();
        if (audioDeviceModule != null) audioDeviceModule.release();
        // Runs after the audio module is released: the saved properties are written back and
        // media.audio.reset is set to 1.
        restoreRockchipAudioRoute();
        if (egl != null) egl.release();
        peer = null;
        videoTrack = null;
        videoSender = null;
        audioTrack = null;
        audioSender = null;
        videoSource = null;
        audioSource = null;
        capturer = null;
        textureHelper = null;
        factory = null;
        audioDeviceModule = null;
        egl = null;
        control = null;
        controlOpen = false;
        flx3 = null;
        notifyStatus("stopped", null, "Transmisión finalizada");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Saves four audio system properties, or an empty string when a property cannot be read, so
     * teardown can write back the ones that had a value.
     */
    private void rememberRockchipAudioRoute() {
        originalPlaybackRoute = getSystemProperty("persist.audio.currentplayback", "");
        originalSocPlaybackRoute = getSystemProperty("persist.audio.lastsocplayback", "");
        originalAudioBypass = getSystemProperty("media.cfg.audio.bypass", "");
        originalAudioMultipath = getSystemProperty("media.cfg.audio.mul", "");
    }

    private void restoreRockchipAudioRoute() {
        setSystemPropertyIfKnown("persist.audio.currentplayback", originalPlaybackRoute);
        setSystemPropertyIfKnown("persist.audio.lastsocplayback", originalSocPlaybackRoute);
        setSystemPropertyIfKnown("media.cfg.audio.bypass", originalAudioBypass);
        setSystemPropertyIfKnown("media.cfg.audio.mul", originalAudioMultipath);
        setSystemProperty("media.audio.reset", "1");
    }

    /**
     * android.os.SystemProperties is not in the public SDK, so it is reached by reflection. Any
     * failure returns the fallback.
     */
    private static String getSystemProperty(String name, String fallback) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, name, fallback);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Null or empty values are skipped, so properties that were unset or unreadable at start are
     * left as teardown finds them.
     */
    private static void setSystemPropertyIfKnown(String name, String value) {
        if (value != null && !value.isEmpty()) {
            setSystemProperty(name, value);
        }
    }

    /**
     * Every failure is ignored.
     */
    private static void setSystemProperty(String name, String value) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method set = properties.getMethod("set", String.class, String.class);
            set.invoke(null, name, value);
        } catch (Exception ignored) {}
    }

    /**
     * stopSession has already broadcast stopped by the time the error broadcast goes out, so
     * listeners see stopped followed by error.
     */
    private void fail(String message) {
        DiagnosticServer.update("error", message);
        stopSession(true);
        notifyStatus("error", null, message);
    }

    /**
     * Maps known exception texts to user messages. A null or blank message gets a generic text,
     * and any other message passes through unchanged.
     */
    private String friendly(Exception error) {
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return "No se pudo iniciar la transmisión";
        }
        if (message.contains("invalid origin")) {
            return "El servidor rechazó este dispositivo";
        }
        if (message.contains("Unable to resolve host")) {
            return "El MX10 no tiene conexión a Internet";
        }
        if (message.contains("CertPathValidatorException")
                || message.contains("SSLHandshakeException")) {
            return "No se pudo validar la conexión segura";
        }
        return message;
    }

    /**
     * The package restriction keeps the broadcast inside this app. code is null whenever no room
     * applies.
     */
    private void notifyStatus(String state, String code, String message) {
        Intent status = new Intent(ACTION_STATUS);
        status.setPackage(getPackageName());
        status.putExtra(EXTRA_STATE, state);
        status.putExtra(EXTRA_CODE, code);
        status.putExtra(EXTRA_MESSAGE, message);
        sendBroadcast(status);
    }

    /**
     * Builds an ongoing notification that opens MainActivity. On O and later it uses the channel
     * that createChannel registered in onCreate.
     */
    private Notification notification(String text) {
        PendingIntent activity = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("FlashLink está compartiendo")
                .setContentText(text)
                .setContentIntent(activity)
                .setOngoing(true)
                .build();
    }

    /**
     * Reposting under the same id replaces the text of the foreground notification.
     */
    private void updateNotification(String text) {
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification(text));
    }

    /**
     * Low-importance channel, created in onCreate before startForeground can use it.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Transmisión FlashLink",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops without revoking the room, then interrupts the pool threads so both loops and any
        // pending sleeps end.
        stopSession(false);
        network.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; binding returns no interface.
        return null;
    }

    /**
     * No-op SdpObserver so callers override only the callbacks they need.
     */
    private static class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }
}
