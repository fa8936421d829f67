/*
 * Collects streaming diagnostics that the rest of the app pushes into volatile static fields, and
 * serves them as one JSON snapshot from a small HTTP server on a daemon thread. Producers call the
 * update methods at any time and in any order. Each call overwrites only its own fields, while the
 * server thread reads whatever values are current when a GET arrives, so one snapshot can mix
 * samples from different moments. The server runs only after start is called, and later calls to
 * start do nothing. A POST to /control hands its JSON body to the registered Control and echoes
 * back the Control's return value.
 */
package cl.quanoren.flashlink.tv;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every member is static and the private constructor blocks instances, so the class works as a
 * process-wide registry.
 */
final class DiagnosticServer {
    private static final int PORT = 47831;

    /**
     * Receives the parsed POST body, or an empty object when the body is not valid JSON, and
     * returns what it applied. It runs on the server thread, so a slow tune holds up every other
     * request until it returns.
     */
    interface Control { JSONObject tune(JSONObject settings); }
    /**
     * Stays null until setControl is called, and until then POST /control answers with ok false.
     */
    private static volatile Control control;
    private static volatile boolean sharing;
    /**
     * Control and adaptive data are stored as already-serialized JSON strings and parsed only when
     * a snapshot is built.
     */
    private static volatile String controlInfo = "{}";
    private static volatile String adaptiveInfo = "{}";
    /**
     * The string must be valid JSON, because serve parses it with new JSONObject directly instead
     * of safeJson, and a parse exception there drops the response for that request.
     */
    static void updateMedia(String j) { mediaInfo = j; }
    static void setControl(Control c) { control = c; }
    static void setSharing(boolean s) { sharing = s; }
    static void updateControl(String j) { controlInfo = j; }

    // Flx3.STATS_UNKNOWN (65535) marks a value that is not known; it is reported as JSON null.
    static void updateAdaptive(String state, int step, int bitrate, int fps, long lostDelta, int viewerBufferMs, long roomRecoveries) {
        try {
            JSONObject o = new JSONObject();
            o.put("state", state);
            o.put("step", step);
            o.put("maxBitrateBps", bitrate);
            o.put("maxFramerate", fps);
            o.put("lostDelta", lostDelta);
            o.put("viewerBufferMs", viewerBufferMs == Flx3.STATS_UNKNOWN ? JSONObject.NULL : viewerBufferMs);
            o.put("roomRecoveries", roomRecoveries);
            o.put("updatedAt", System.currentTimeMillis());
            // Assigning the finished string in a single write means a concurrent GET sees either
            // the old block or the new one, never a half-built one.
            adaptiveInfo = o.toString();
        } catch (Exception ignored) {}
    }
    /**
     * Default until updateMedia replaces it.
     */
    private static volatile String mediaInfo = "{\"mode\":\"webrtc\"}";

    /**
     * True only while the last stage written is exactly "reconnecting". It also turns false if
     * serve fails, because serve overwrites stage in that case.
     */
    static boolean isReconnecting() { return "reconnecting".equals(stage); }


    /**
     * Guarded by the synchronized start, so two concurrent callers cannot launch two server
     * threads.
     */
    private static volatile boolean started;
    private static volatile String stage = "not_started";
    private static volatile String error;
    private static volatile int profileWidth;
    private static volatile int profileHeight;
    private static volatile int profileFps;
    /**
     * Stored in bits per second as passed in. serve divides by 1000 with integer division, so
     * 2,500,500 is shown as 2500 kbps.
     */
    private static volatile int minBitrate;
    private static volatile int startBitrate;
    private static volatile int maxBitrate;
    private static volatile boolean senderParametersApplied;
    private static volatile String preferredCodec = "not_configured";
    private static volatile boolean codecPreferenceApplied;
    private static volatile String codecPreferenceError;
    private static volatile String audioMode = "not_configured";
    private static volatile long frameWidth;
    private static volatile long frameHeight;
    private static volatile long framesPerSecond;
    private static volatile long framesEncoded;
    private static volatile long bytesSent;
    /**
     * Baseline from the previous stats sample. A previousTimestampUs of 0 means no sample has been
     * seen yet.
     */
    private static volatile long previousBytes;
    private static volatile double previousTimestampUs;
    private static volatile long bitrateKbps;
    private static volatile String qualityLimitationReason;
    private static volatile String encoderImplementation;
    private static volatile boolean internalAudioEnabled;
    private static volatile boolean audioRunning;
    private static volatile String audioError;
    private static volatile long audioBytesSent;
    private static volatile long audioPacketsSent;
    private static volatile String fullStats = "{}";
    private static volatile String videoParams = "{}";
    private static volatile String audioParams = "{}";
    private static volatile String viewerStats = "{}";

    static synchronized void start() {
        if (started) return;
        started = true;
        Thread thread = new Thread(DiagnosticServer::serve, "FlashLinkDiagnostics");
        thread.setDaemon(true);
        thread.start();
    }

    static void update(String newStage, String newError) { stage = newStage; error = newError; }

    static void updateProfile(int width, int height, int fps, int min, int start, int max, boolean applied) {
        profileWidth = width; profileHeight = height; profileFps = fps;
        minBitrate = min; startBitrate = start; maxBitrate = max; senderParametersApplied = applied;
    }

    // Bitrate is derived from the byte delta between two consecutive stats samples.
    static synchronized void updateStats(double timestampUs, Map<String, Object> values) {
        // number turns missing or non-numeric entries into 0, so a partial stats map zeroes the
        // fields it lacks instead of keeping older values.
        frameWidth = number(values.get("frameWidth")); frameHeight = number(values.get("frameHeight"));
        framesPerSecond = number(values.get("framesPerSecond")); framesEncoded = number(values.get("framesEncoded"));
        long current = number(values.get("bytesSent"));
        // The guard skips the first sample, a timestamp that did not advance, and a byte counter
        // that went backwards, and in those cases the previous bitrateKbps stays in place.
        if (previousTimestampUs > 0 && timestampUs > previousTimestampUs && current >= previousBytes) {
            // For example, 250,000 more bytes over 2,000,000 us gives 2,000,000 bits in 2 s, which
            // is 1,000,000 bps and rounds to 1000 kbps.
            bitrateKbps = Math.round(((current - previousBytes) * 8.0) / ((timestampUs - previousTimestampUs) / 1_000_000.0) / 1000.0);
        }
        // The baseline moves forward even when the guard rejected the sample, so the next delta is
        // measured from this sample.
        bytesSent = current; previousBytes = current; previousTimestampUs = timestampUs;
        qualityLimitationReason = text(values.get("qualityLimitationReason")); encoderImplementation = text(values.get("encoderImplementation"));
    }

    static void updateAudio(boolean enabled, String mode) { internalAudioEnabled = enabled; audioMode = mode; }


    static void updateCodecPreference(String codec, boolean applied, String error) {
        preferredCodec = codec; codecPreferenceApplied = applied; codecPreferenceError = error;
    }

    /**
     * Absent keys become 0.
     */
    static void updateAudioStats(Map<String, Object> values) { audioBytesSent = number(values.get("bytesSent")); audioPacketsSent = number(values.get("packetsSent")); }
    static void updateAudioRunning(boolean running) { audioRunning = running; }
    /**
     * Recording an error also marks audio as stopped. A later updateAudioRunning(true) does not
     * clear audioError.
     */
    static void updateAudioError(String value) { audioRunning = false; audioError = value; }
    static void updateFullStats(String json) { fullStats = json; }
    /**
     * The flag picks the slot: true writes videoParams and false writes audioParams.
     */
    static void updateSenderParams(boolean video, String json) { if (video) videoParams = json; else audioParams = json; }

    // Flx3.STATS_UNKNOWN (65535) marks a value that is not known; it is reported as JSON null.
    static void updateViewerStats(int rttMs, int jitterMs, int audioJitterMs, int fps, long decoded, long lost) {
        try {
            JSONObject o = new JSONObject();
            o.put("rttMs", rttMs == Flx3.STATS_UNKNOWN ? JSONObject.NULL : rttMs);
            o.put("jitterBufferMs", jitterMs == Flx3.STATS_UNKNOWN ? JSONObject.NULL : jitterMs);
            o.put("audioJitterMs", audioJitterMs == Flx3.STATS_UNKNOWN ? JSONObject.NULL : audioJitterMs);
            o.put("fps", fps);
            o.put("framesDecoded", decoded);
            o.put("packetsLost", lost);
            o.put("updatedAt", System.currentTimeMillis());
            viewerStats = o.toString();
        } catch (Exception ignored) {}
    }

    /**
     * Used for every stored JSON string except mediaInfo, and for the POST body, so bad text shows
     * up as {} instead of aborting the request.
     */
    private static JSONObject safeJson(String text) {
        try { return new JSONObject(text); } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Accepts any Number type. Fractional values are truncated by longValue, so a framesPerSecond
     * of 29.97 is reported as 29.
     */
    private static long number(Object v) { return v instanceof Number ? ((Number) v).longValue() : 0L; }
    /**
     * Keeps null as null so the snapshot can emit JSON null, and renders anything else with
     * String.valueOf.
     */
    private static String text(Object v) { return v == null ? null : String.valueOf(v); }

    // Minimal HTTP server: GET returns the diagnostics snapshot, POST /control from this device forwards the body to the Control.
    private static void serve() {
        // If opening the port fails, the outer catch records the failure in stage and error and
        // the thread ends. start does not retry, because started stays true.
        try (ServerSocket server = new ServerSocket(PORT)) {
            server.setReuseAddress(true);
            while (true) {
                // Serves one request per connection, and the socket closes when this block ends,
                // matching the Connection: close header. Any exception, including an accept
                // failure or a read timeout, drops only this client and the loop continues.
                try (Socket client = server.accept()) {
                    // Connections are served one at a time, so the 1.5 s timeout keeps a silent
                    // client from holding the only server thread.
                    client.setSoTimeout(1500);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                    String request = reader.readLine();
                    if (request == null) continue;
                    // A request line such as "GET /status HTTP/1.1" splits into method, path and
                    // version. A GET returns the same snapshot whatever its path.
                    String[] parts = request.split(" ");
                    String method = parts.length > 0 ? parts[0] : "";
                    String path = parts.length > 1 ? parts[1] : "/";
                    int contentLength = 0;
                    boolean fromPage = false;
                    String header;
                    while ((header = reader.readLine()) != null && !header.isEmpty()) {
                        int colon = header.indexOf(':');
                        if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                            // A malformed value leaves contentLength at 0, so the body is read as
                            // empty.
                            try { contentLength = Integer.parseInt(header.substring(colon + 1).trim()); } catch (Exception ignored) {}
                        }
                        // Browsers send an Origin header on POST requests, so its presence is
                        // taken to mean the request came from a web page.
                        if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Origin")) fromPage = true;
                    }
                    if ("POST".equals(method) && path.startsWith("/control")) {
                        StringBuilder body = new StringBuilder();
                        if (contentLength > 0) {
                            // The buffer is capped at 65536 chars. The loop keeps reading until
                            // contentLength chars arrive or the stream ends, so larger bodies are
                            // read in several chunks.
                            char[] buffer = new char[Math.min(contentLength, 65536)];
                            int read, total = 0;
                            // When read returns -1 at end of stream, the loop stops with a shorter
                            // body. A timeout throws instead and abandons the request without a
                            // response.
                            while (total < contentLength && (read = reader.read(buffer, 0, Math.min(buffer.length, contentLength - total))) > 0) {
                                body.append(buffer, 0, read); total += read;
                            }
                        }
                        JSONObject result = new JSONObject();
                        // Read once into a local so the null check and the tune call use the same
                        // Control, even if setControl runs in between.
                        Control current = control;
                        // Tuning is taken only from this device itself (adb forward included), and not from a web page.
                        if (fromPage || !client.getInetAddress().isLoopbackAddress()) { result.put("ok", false); result.put("error", "control solo desde este equipo"); }
                        else if (current == null) { result.put("ok", false); result.put("error", "control no disponible"); }
                        else { result.put("ok", true); result.put("applied", current.tune(safeJson(body.toString()))); }
                        respond(client, result);
                        continue;
                    }
                    // Methods other than GET and POST /control get no response, and the connection
                    // simply closes.
                    if (!"GET".equals(method)) continue;
                    JSONObject root = new JSONObject();
                    root.put("app", "FlashLink TV");
                    root.put("version", "3.6.0-flx3");
                    root.put("media", new JSONObject(mediaInfo));
                    root.put("stage", stage);
                    root.put("sharing", sharing);
                    root.put("error", error == null ? JSONObject.NULL : error);
                    root.put("androidApi", Build.VERSION.SDK_INT);
                    root.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                    JSONObject profile = new JSONObject();
                    profile.put("width", profileWidth); profile.put("height", profileHeight); profile.put("fps", profileFps);
                    profile.put("minBitrateKbps", minBitrate / 1000); profile.put("startBitrateKbps", startBitrate / 1000);
                    profile.put("maxBitrateKbps", maxBitrate / 1000); profile.put("parametersApplied", senderParametersApplied);
                    profile.put("preferredCodec", preferredCodec);
                    profile.put("codecPreferenceApplied", codecPreferenceApplied);
                    profile.put("codecPreferenceError", codecPreferenceError == null ? JSONObject.NULL : codecPreferenceError);
                    root.put("profile", profile);
                    JSONObject statsJson = new JSONObject();
                    statsJson.put("frameWidth", frameWidth); statsJson.put("frameHeight", frameHeight);
                    statsJson.put("framesPerSecond", framesPerSecond); statsJson.put("framesEncoded", framesEncoded);
                    statsJson.put("bytesSent", bytesSent); statsJson.put("bitrateKbps", bitrateKbps);
                    statsJson.put("qualityLimitationReason", qualityLimitationReason == null ? JSONObject.NULL : qualityLimitationReason);
                    statsJson.put("encoderImplementation", encoderImplementation == null ? JSONObject.NULL : encoderImplementation);
                    root.put("stats", statsJson);
                    JSONObject audio = new JSONObject();
                    audio.put("enabled", internalAudioEnabled); audio.put("mode", audioMode); audio.put("running", audioRunning);
                    audio.put("error", audioError == null ? JSONObject.NULL : audioError);
                    audio.put("bytesSent", audioBytesSent);
                    audio.put("packetsSent", audioPacketsSent);
                    root.put("audio", audio);
                    root.put("full", safeJson(fullStats));
                    root.put("videoParams", safeJson(videoParams)); root.put("audioParams", safeJson(audioParams));
                    root.put("viewer", safeJson(viewerStats));
                    root.put("control", safeJson(controlInfo));
                    root.put("adaptive", safeJson(adaptiveInfo));
                    respond(client, root);
                } catch (Exception ignored) {}
            }
        } catch (Exception exception) {
            // The failure is reported through the same stage and error fields that the snapshot
            // would carry.
            stage = "diagnostic_server_failed"; error = exception.toString();
        }
    }

    /**
     * Always answers 200, including refused control requests, whose outcome is in the ok field.
     * Content-Length is the UTF-8 byte count, so non-ASCII text in the JSON is sized correctly.
     */
    private static void respond(Socket client, JSONObject root) throws Exception {
        byte[] payload = root.toString().getBytes(StandardCharsets.UTF_8);
        String response = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nCache-Control: no-store\r\nContent-Length: " + payload.length + "\r\nConnection: close\r\n\r\n";
        OutputStream output = client.getOutputStream();
        output.write(response.getBytes(StandardCharsets.US_ASCII)); output.write(payload); output.flush();
    }

    private DiagnosticServer() {}
}
