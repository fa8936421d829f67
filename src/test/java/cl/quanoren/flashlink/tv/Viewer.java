package cl.quanoren.flashlink.tv;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import java.nio.ByteBuffer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** The remote viewer: a stand-in peer that joins a room by its code and signals through the room stand-in. */
final class Viewer {
    /**
     * The room API base URL, the room code and the viewer's bearer token from join; every signal
     * call uses all three.
     */
    final String base, code, token;
    /**
     * Connection states appended in the order onConnectionChange reports them.
     */
    final BlockingQueue<PeerConnection.PeerConnectionState> states = new LinkedBlockingQueue<>();
    /**
     * Keyed by channel label and filled only in onDataChannel, so get("flashlink") is null until
     * the app's channel has opened.
     */
    final Map<String, DataChannel> channels = new ConcurrentHashMap<>();
    final Map<String, BlockingQueue<byte[]>> received = new ConcurrentHashMap<>();
    /**
     * Guarded by its own monitor, because onIceCandidate runs on a WebRTC thread and must wake the
     * wait in answer.
     */
    final List<IceCandidate> candidates = new ArrayList<>();
    /**
     * Signals already fetched but not yet taken; those of other types wait here for a later take.
     */
    private final List<JSONObject> inbox = new ArrayList<>();
    /**
     * The highest sequence fetched so far, sent as after= so that each poll returns only newer
     * messages.
     */
    private long after;
    /** The last offer that this viewer answered. */
    String offer;
    final PeerConnection peer;

    Viewer(String base, String code) throws Exception {
        this.base = base; this.code = code;
        // The join comes before any peer setup because every later call needs the token; a refused
        // join throws with the server's error text, for example "room revoked".
        token = call(base, "POST", "/rooms/" + code + "/join", null, null).getString("viewerToken");
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
        // The configuration lists no ICE servers, so the peer gathers only local candidates.
        peer = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
            @Override public void onIceCandidate(IceCandidate candidate) { synchronized (candidates) { candidates.add(candidate); candidates.notifyAll(); } }
            @Override public void onIceCandidatesRemoved(IceCandidate[] removed) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel channel) {
                // The queue is stored before the observer is registered, so no message that
                // arrives right after the channel opens is lost.
                BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(); received.put(channel.label(), queue); channels.put(channel.label(), channel);
                channel.registerObserver(new DataChannel.Observer() {
                    @Override public void onBufferedAmountChange(long previous) {}
                    @Override public void onStateChange() {}
                    // The remaining bytes are copied into a fresh array, so the queue holds data
                    // of its own.
                    @Override public void onMessage(DataChannel.Buffer buffer) { byte[] b = new byte[buffer.data.remaining()]; buffer.data.get(b); queue.add(b); }
                });
            }
            @Override public void onRenegotiationNeeded() {}
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) { states.add(s); }
        });
    }

    /** A call to the room server as a browser on the allowed origin makes it; a refusal throws with the server's error. */
    static JSONObject call(String base, String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // The Origin is fixed to the one that SharingTest allows; any other origin would get a 403
        // "invalid origin" from the room server.
        c.setRequestMethod(method); c.setRequestProperty("Origin", "https://web.example");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) { c.setDoOutput(true); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        // Reading the status first decides which stream to use: getInputStream throws for error
        // statuses, so refusals are read from the error stream.
        int status = c.getResponseCode();
        try (InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // The error field is used as the message, or an empty message if the body has none.
            if (status >= 300) throw new Exception(json.optString("error"));
            return json;
        }
    }

    void send(String type, JSONObject payload) throws Exception {
        // Signals always go to the owner; the room server refuses a message addressed to the
        // sender's own side.
        call(base, "POST", "/rooms/" + code + "/signals", token, new JSONObject().put("to", "owner").put("type", type).put("payload", payload));
    }

    /** The payload of the next signal of this type addressed to the viewer. */
    JSONObject take(String type) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            // The inbox is searched before any new poll, so a signal fetched by an earlier call is
            // returned first; only the matching message is removed.
            for (Iterator<JSONObject> it = inbox.iterator(); it.hasNext(); ) { JSONObject m = it.next(); if (type.equals(m.getString("type"))) { it.remove(); return m.getJSONObject("payload"); } }
            // wait=1000 makes each poll a one-second long poll, so the loop re-checks its
            // 15-second deadline about once a second.
            JSONArray messages = call(base, "GET", "/rooms/" + code + "/signals?after=" + after + "&wait=1000", token, null).getJSONArray("messages");
            // Every fetched message is buffered, whatever its type; after ends at the last
            // sequence, so if sequences 3 and 5 arrive, the next poll asks for those after 5.
            for (int i = 0; i < messages.length(); i++) { inbox.add(messages.getJSONObject(i)); after = messages.getJSONObject(i).getLong("sequence"); }
        }
        throw new AssertionError("no " + type + " signal");
    }

    /** Applies the offer, answers it, and sends its own candidates before the answer. */
    void answer(JSONObject offer) throws Exception {
        this.offer = offer.getString("sdp");
        await(o -> peer.setRemoteDescription(o, new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp"))));
        SessionDescription answer = await(o -> peer.createAnswer(o, new MediaConstraints()));
        // Counts the media sections: an SDP with video, audio and application sections splits on
        // "\r\nm=" into 4 pieces, which gives 3.
        int sections = answer.description.split("\r\nm=").length - 1;
        // Cleared before setLocalDescription, which starts gathering, so candidates left over from
        // an earlier answer don't count toward sections.
        synchronized (candidates) { candidates.clear(); }
        await(o -> peer.setLocalDescription(o, answer));
        // Waits until there is at least one candidate per section; the 5-second wait only sets how
        // often the count is checked again, not a limit on the whole wait.
        synchronized (candidates) { while (candidates.size() < sections) candidates.wait(5_000); }
        // All candidates are sent before the answer, so the owner already has them when the answer
        // arrives.
        for (IceCandidate c : candidates) send("candidate", new JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex));
        send("answer", new JSONObject().put("type", "answer").put("sdp", answer.description));
    }

    private Flx3 flx3;
    /** The viewer's side of the FLX3 framing on the control channel: the room's values with the ids swapped. */
    Flx3 flx3() throws Exception { if (flx3 == null) flx3 = new Flx3(WatchSession.secret(code), WatchSession.viewerPid(code), WatchSession.ownerPid(code)); return flx3; }
    /**
     * The frame is encoded with the given kind and flags and sent as a binary message; the result
     * is DataChannel.send's return value.
     */
    boolean sendFrame(int kind, int flags, byte[] payload) throws Exception { return channels.get("flashlink").send(new DataChannel.Buffer(ByteBuffer.wrap(flx3().encodeFrame(payload, kind, flags, false)), true)); }
    void sendSuite(JSONObject message) throws Exception { sendFrame(Flx3.KIND_DATA, 0, SuiteControl.encode(message)); }

    /** The next frame from the app on the control channel that the test wants; others are passed over. */
    Flx3.Frame frame(Predicate<Flx3.Frame> wanted) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Polling in 100 ms steps lets the loop see its 10-second deadline even when nothing
            // arrives.
            byte[] next = received.get("flashlink").poll(100, TimeUnit.MILLISECONDS);
            if (next == null) continue;
            Flx3.Frame frame = flx3().decodeFrame(next);
            // Frames that aren't wanted are dropped and not queued again, so a later call can't
            // see them.
            if (wanted.test(frame)) return frame;
        }
        throw new AssertionError("no such frame");
    }
    /** The next suite message of this type. */
    JSONObject suite(String type) throws Exception {
        // A payload that fails to decode counts as not wanted instead of ending the search.
        Flx3.Frame frame = frame(f -> { try { return f.kind == Flx3.KIND_DATA && type.equals(SuiteControl.decode(f.payload).optString("type")); } catch (Exception e) { return false; } });
        return SuiteControl.decode(frame.payload);
    }

    interface SdpCall { void run(SdpObserver observer) throws Exception; }
    /**
     * Turns an SdpObserver callback into a blocking call: a create call returns the description
     * and a set call returns null. A failure is thrown by get as an ExecutionException, and no
     * answer within 5 seconds gives a TimeoutException.
     */
    static SessionDescription await(SdpCall call) throws Exception {
        CompletableFuture<SessionDescription> done = new CompletableFuture<>();
        call.run(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription d) { done.complete(d); }
            @Override public void onSetSuccess() { done.complete(null); }
            @Override public void onCreateFailure(String error) { done.completeExceptionally(new Exception(error)); }
            @Override public void onSetFailure(String error) { done.completeExceptionally(new Exception(error)); }
        });
        return done.get(5, TimeUnit.SECONDS);
    }
}
