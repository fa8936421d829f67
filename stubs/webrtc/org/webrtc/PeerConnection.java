/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * A stand-in peer. Offers and answers are SDP built from what was added to it. Two stand-in peers
 * in one process find each other by the ice-ufrag of the answer and connect when the offerer
 * applies it: the offerer's data channels open on both sides and the offer's first video codec
 * gets an encoder. An answer with no stand-in peer behind it connects the offerer alone. Every
 * callback runs on one signalling thread, in order. No media crosses: the stats count what the
 * encoder got from the video source and the sound sent while connected.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onConnectionChange(PeerConnectionState newState);
    }

    public static class IceServer {
        public final String url;
        private IceServer(String url) { this.url = url; }
        public static Builder builder(String url) { return new Builder(url); }
        public static class Builder {
            private final String url;
            private Builder(String url) { this.url = url; }
            public IceServer createIceServer() { return new IceServer(url); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public int iceCandidatePoolSize;
        public boolean enableDscp, enableCpuOveruseDetection = true, suspendBelowMinBitrate;
        public Integer screencastMinBitrate;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "webrtc-signaling"); t.setDaemon(true); return t; });
    private static final Map<String, PeerConnection> BY_UFRAG = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    static void post(Runnable task) { SIGNALING.execute(task); }

    private final PeerConnectionFactory factory; private final Observer observer; private final long sessionId = Math.abs(RANDOM.nextLong() >> 1);
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription, remoteDescription;
    private String ufrag, pwd; private volatile int maxBitrateBps;
    private volatile PeerConnection other; private volatile PeerConnectionState state = PeerConnectionState.NEW; private volatile boolean closed;
    private volatile VideoEncoder encoder; private volatile long framesEncoded, videoBytes, videoPackets, connectedAtMs; private volatile int frameWidth, frameHeight;

    PeerConnection(PeerConnectionFactory factory, Observer observer) { this.factory = factory; this.observer = observer; }

    /**
     * This stub ignores streamIds and never calls onRenegotiationNeeded, unlike the SDK, which
     * records the stream ids and asks for renegotiation after a track is added.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        transceivers.add(new RtpTransceiver(track.type, sender, factory));
        if (track instanceof VideoTrack) ((VideoTrack) track).source.encoderInput = frame -> encode(sender, frame);
        return sender;
    }
    public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }
    /**
     * This stub ignores the Init settings, while the SDK applies the ordering and retransmit
     * limits to the channel it creates.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        DataChannel channel = new DataChannel(label); channels.add(channel); return channel;
    }
    /**
     * This stub keeps only the maximum and uses the minimum and current only for the order check,
     * while the SDK hands all three to its engine.
     */
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        if (closed || min != null && current != null && min > current || current != null && max != null && current > max) return false;
        if (max != null) maxBitrateBps = max;
        return true;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) { sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."); return; }
            if (ufrag == null || constraints.isTrue("IceRestart")) newCredentials();
            StringBuilder sdp = header(); int index = 0;
            for (RtpTransceiver transceiver : transceivers) {
                List<RtpCapabilities.CodecCapability> codecs = transceiver.preferences != null ? transceiver.preferences : factory.getRtpSenderCapabilities(transceiver.getMediaType()).codecs;
                boolean video = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
                List<String> types = new ArrayList<>(), lines = new ArrayList<>();
                for (RtpCapabilities.CodecCapability codec : codecs) {
                    types.add(String.valueOf(codec.preferredPayloadType));
                    lines.add("a=rtpmap:" + codec.preferredPayloadType + " " + codec.name + "/" + codec.clockRate + (codec.numChannels == null ? "" : "/" + codec.numChannels));
                    List<String> params = new ArrayList<>();
                    for (Map.Entry<String, String> p : codec.parameters.entrySet()) params.add(p.getKey() + "=" + p.getValue());
                    if (!params.isEmpty()) lines.add("a=fmtp:" + codec.preferredPayloadType + " " + String.join(";", params));
                }
                // In this stub each track's m-line is sendonly, while the SDK offers a transceiver
                // made by addTrack as sendrecv.
                section(sdp, "m=" + (video ? "video" : "audio") + " 9 UDP/TLS/RTP/SAVPF " + String.join(" ", types), String.valueOf(index++), "a=sendonly", lines);
            }
            if (!channels.isEmpty()) section(sdp, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel", String.valueOf(index), "a=sctp-port:5000", new ArrayList<>());
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    /** Mirrors the applied offer's m-lines, receiving only, under new ice credentials. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            Parsed offer = remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER ? null : parse(remoteDescription.description);
            if (closed || offer == null) { sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription."); return; }
            newCredentials(); StringBuilder sdp = header();
            for (Section s : offer.sections) section(sdp, s.mline, s.mid, "application".equals(s.media) ? "a=sctp-port:5000" : "a=recvonly", s.codecLines);
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    /** Then gathers one host candidate per m-line through onIceCandidate. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            Parsed parsed = parse(description.description);
            if (closed || parsed == null) { sdpObserver.onSetFailure("Failed to set local " + description.type.canonicalForm() + " sdp: Failed to parse SessionDescription."); return; }
            // This stub applies descriptions without calling onSignalingChange, unlike the SDK,
            // which reports each signalling state as descriptions are set.
            localDescription = description; BY_UFRAG.values().remove(this); BY_UFRAG.put(parsed.ufrag, this);
            if (description.type == SessionDescription.Type.OFFER) for (int i = 0; i < transceivers.size(); i++) transceivers.get(i).getSender().negotiated(codecs(parsed.sections.get(i)));
            sdpObserver.onSetSuccess();
            // This stub makes one loopback host candidate per m-line with a random port and never
            // calls onIceGatheringChange, while the SDK gathers from the device's interfaces and
            // the configured ICE servers and reports its gathering states.
            for (int i = 0; i < parsed.sections.size(); i++) observer.onIceCandidate(new IceCandidate(parsed.sections.get(i).mid, i,
                    "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50_000 + RANDOM.nextInt(10_000)) + " typ host generation 0 ufrag " + parsed.ufrag));
        });
    }

    /** An answer must follow a local offer with as many m-lines; applying it connects. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            Parsed parsed = parse(description.description);
            String failure = "Failed to set remote " + description.type.canonicalForm() + " sdp: ";
            if (closed || parsed == null) { sdpObserver.onSetFailure(failure + "Failed to parse SessionDescription."); return; }
            if (description.type == SessionDescription.Type.ANSWER) {
                Parsed offer = localDescription == null || localDescription.type != SessionDescription.Type.OFFER ? null : parse(localDescription.description);
                if (offer == null) { sdpObserver.onSetFailure(failure + "Called in wrong state: stable"); return; }
                if (offer.sections.size() != parsed.sections.size()) { sdpObserver.onSetFailure(failure + "The number of m-lines in the answer doesn't match the offer."); return; }
                remoteDescription = description; sdpObserver.onSetSuccess();
                PeerConnection answerer = BY_UFRAG.get(parsed.ufrag);
                Parsed answered = answerer == null || answerer.remoteDescription == null ? null : parse(answerer.remoteDescription.description);
                // This stub connects as soon as the answer is applied, matching the peer by ufrag
                // within the process, while the SDK connects only after ICE checks and DTLS
                // succeed and reports ICE connection states along the way.
                connect(answered != null && answered.ufrag.equals(offer.ufrag) ? answerer : null);
            } else { remoteDescription = description; sdpObserver.onSetSuccess(); }
        });
    }

    /** Refused before a remote description exists. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null) return false;
        remoteCandidates.add(candidate); return true;
    }

    /** Outbound RTP per sender, counted from this peer's own state, and each remote candidate added. */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            // This stub computes these figures from frame counts, configured bitrates and elapsed
            // time, while the SDK reports traffic measured by its engine.
            long nowUs = System.currentTimeMillis() * 1000; Map<String, RTCStats> stats = new LinkedHashMap<>();
            for (RtpTransceiver transceiver : transceivers) {
                boolean video = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
                RtpParameters.Encoding encoding = transceiver.getSender().getParameters().encodings.get(0);
                Map<String, Object> m = new LinkedHashMap<>(); m.put("kind", video ? "video" : "audio");
                if (encoding.maxBitrateBps != null) m.put("targetBitrate", encoding.maxBitrateBps);
                if (video) {
                    m.put("framesEncoded", framesEncoded); m.put("frameWidth", frameWidth); m.put("frameHeight", frameHeight);
                    m.put("bytesSent", videoBytes); m.put("packetsSent", videoPackets);
                    VideoEncoder current = encoder; if (current != null) m.put("encoderImplementation", current.getImplementationName());
                } else {
                    // One Opus packet each 20 ms while connected, at the encoding's maximum bitrate.
                    long packets = state == PeerConnectionState.CONNECTED ? (System.currentTimeMillis() - connectedAtMs) / 20 : 0;
                    m.put("packetsSent", packets); m.put("bytesSent", packets * (encoding.maxBitrateBps == null ? 32_000 : encoding.maxBitrateBps) / 8 / 50);
                }
                String id = "OT" + (video ? "V" : "A") + stats.size();
                stats.put(id, new RTCStats(nowUs, "outbound-rtp", id, m));
            }
            for (IceCandidate candidate : remoteCandidates) {
                String[] parts = candidate.sdp.split(" "); Map<String, Object> m = new LinkedHashMap<>();
                if (parts.length > 7) { m.put("protocol", parts[2]); m.put("address", parts[4]); m.put("port", Integer.parseInt(parts[5])); m.put("candidateType", parts[7]); }
                String id = "RC" + stats.size(); stats.put(id, new RTCStats(nowUs, "remote-candidate", id, m));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    /** The other side, if any, reports DISCONNECTED; channels on both sides close. */
    public void close() {
        post(() -> {
            if (closed) return;
            for (DataChannel channel : channels) channel.closeNow();
            closed = true; state = PeerConnectionState.CLOSED; BY_UFRAG.values().remove(this);
            PeerConnection peer = other; other = null;
            // This stub tells the other peer at once that it is disconnected, while with the SDK a
            // remote peer only notices when its own connectivity checks stop getting answers.
            if (peer != null) { peer.other = null; peer.setState(PeerConnectionState.DISCONNECTED); }
            if (factory.audioDeviceModule instanceof JavaAudioDeviceModule) ((JavaAudioDeviceModule) factory.audioDeviceModule).setRecording(false);
        });
    }
    /**
     * This stub only closes, while the SDK's dispose also releases the senders, receivers and
     * transceivers and frees the native connection.
     */
    public void dispose() { close(); }

    private void connect(PeerConnection answerer) {
        other = answerer; if (answerer != null) answerer.other = this;
        for (DataChannel channel : channels) {
            if (channel.state() != DataChannel.State.CONNECTING) continue;
            if (answerer != null) {
                DataChannel twin = new DataChannel(channel.label()); answerer.channels.add(twin); channel.remote = twin; twin.remote = channel;
                answerer.observer.onDataChannel(twin); twin.setState(DataChannel.State.OPEN);
            }
            channel.setState(DataChannel.State.OPEN);
        }
        Parsed offer = parse(localDescription.description);
        for (Section s : offer.sections) {
            if (!"video".equals(s.media) || encoder != null || factory.encoderFactory == null || s.formats.isEmpty()) continue;
            RtpParameters.Codec first = codecs(s).get(0);
            encoder = factory.encoderFactory.createEncoder(new VideoCodecInfo(first.name, fmtp(s, first.payloadType), new ArrayList<>()));
        }
        boolean audio = false; for (RtpTransceiver t : transceivers) audio |= t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        if (audio && factory.audioDeviceModule instanceof JavaAudioDeviceModule) ((JavaAudioDeviceModule) factory.audioDeviceModule).setRecording(true);
        if (state != PeerConnectionState.CONNECTED) connectedAtMs = System.currentTimeMillis();
        setState(PeerConnectionState.CONNECTED);
        if (answerer != null) answerer.setState(PeerConnectionState.CONNECTED);
    }

    private void setState(PeerConnectionState next) { if (closed || state == next) return; state = next; observer.onConnectionChange(next); }

    /** Counts a frame that the connected sender's encoder got, sized by its bitrate and frame rate limits. */
    private void encode(RtpSender sender, VideoFrame frame) {
        MediaStreamTrack track = sender.track();
        if (state != PeerConnectionState.CONNECTED || encoder == null || track == null || !track.enabled()) return;
        RtpParameters.Encoding encoding = sender.getParameters().encodings.get(0);
        long bytes = (encoding.maxBitrateBps == null ? maxBitrateBps : encoding.maxBitrateBps) / 8 / (encoding.maxFramerate == null ? 30 : Math.max(1, encoding.maxFramerate));
        framesEncoded++; videoBytes += bytes; videoPackets += Math.max(1, (bytes + 1199) / 1200); frameWidth = frame.width; frameHeight = frame.height;
    }

    private void newCredentials() { ufrag = token(4); pwd = token(22); }
    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"; StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }
    private StringBuilder header() { return new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"); }
    private void section(StringBuilder sdp, String mline, String mid, String direction, List<String> lines) {
        sdp.append(mline).append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                .append("\r\na=mid:").append(mid).append("\r\n").append(direction).append("\r\n");
        for (String line : lines) sdp.append(line).append("\r\n");
    }

    private static final class Section { String media, mline, mid; final List<String> formats = new ArrayList<>(), codecLines = new ArrayList<>(); }
    private static final class Parsed { String ufrag; final List<Section> sections = new ArrayList<>(); }
    /** Null for text that is not a session description with m-lines and an ice-ufrag. */
    private static Parsed parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) return null;
        Parsed parsed = new Parsed(); Section current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 3) return null;
                current = new Section(); current.media = parts[0]; current.mline = line; current.mid = String.valueOf(parsed.sections.size());
                for (int i = 3; i < parts.length; i++) current.formats.add(parts[i]);
                parsed.sections.add(current);
            } else if (line.startsWith("a=ice-ufrag:")) { if (parsed.ufrag == null) parsed.ufrag = line.substring(12); }
            else if (current != null && line.startsWith("a=mid:")) current.mid = line.substring(6);
            else if (current != null && (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:"))) current.codecLines.add(line);
        }
        return parsed.sections.isEmpty() || parsed.ufrag == null ? null : parsed;
    }
    /** The section's payload types in m-line order, named by their rtpmap lines. */
    private static List<RtpParameters.Codec> codecs(Section section) {
        List<RtpParameters.Codec> codecs = new ArrayList<>();
        for (String type : section.formats) for (String line : section.codecLines) {
            if (!line.startsWith("a=rtpmap:" + type + " ")) continue;
            String[] map = line.substring(line.indexOf(' ') + 1).split("/");
            codecs.add(new RtpParameters.Codec(Integer.parseInt(type), map[0], Integer.valueOf(map[1]), map.length > 2 ? Integer.valueOf(map[2]) : null));
        }
        return codecs;
    }
    private static Map<String, String> fmtp(Section section, int payloadType) {
        Map<String, String> params = new HashMap<>();
        for (String line : section.codecLines) if (line.startsWith("a=fmtp:" + payloadType + " "))
            for (String pair : line.substring(line.indexOf(' ') + 1).split(";")) { int eq = pair.indexOf('='); if (eq > 0) params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()); }
        return params;
    }
}
