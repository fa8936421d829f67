/*
 * Stand-in for the room signalling server that RoomApi talks to, which can't be had here. It runs
 * on 127.0.0.1 and a free port, in this process, and keeps its rooms in memory:
 *   POST {base}/rooms                      -> {code, ownerToken}
 *   POST {base}/rooms/{code}/join          -> {viewerToken}   (a viewer joins by the code)
 *   GET  {base}/rooms/{code}/signals?after=N&wait=MS  (bearer) -> {messages:[{sequence,type,payload}]}
 *        the messages addressed to the caller's side after N, held up to wait ms while there are none
 *   POST {base}/rooms/{code}/signals {to,type,payload} (bearer) -> {sequence}
 *   POST {base}/rooms/{code}/revoke        (owner's bearer) -> {ok:true}
 * Errors are {error} with a 4xx status; a request whose Origin is not the allowed one gets
 * "invalid origin" (a request without Origin, as curl sends it, is let through).
 */
package cl.quanoren.flashlink.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RoomServer implements AutoCloseable {
    private static final String PREFIX = "/api/watch";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Room {
        final String code, ownerToken; final List<String> viewerTokens = new ArrayList<>(); final List<JSONObject> messages = new ArrayList<>(); final List<String> recipients = new ArrayList<>();
        boolean revoked;
        Room(String code, String ownerToken) { this.code = code; this.ownerToken = ownerToken; }
    }
    private static final class Refusal extends Exception { final int status; Refusal(int status, String message) { super(message); this.status = status; } }

    private final HttpServer http; private final Map<String, Room> rooms = new ConcurrentHashMap<>(); private volatile String allowedOrigin;

    public RoomServer(String allowedOrigin) throws IOException {
        this.allowedOrigin = allowedOrigin;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(PREFIX, this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "room-stand-in"); t.setDaemon(true); return t; }));
        http.start();
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX; }
    public void allowOrigin(String origin) { allowedOrigin = origin; }
    /** Revokes a room behind its owner's back, as the real server does when a room expires. */
    public void revoke(String code) { Room room = rooms.get(code); if (room != null) synchronized (room) { room.revoked = true; room.notifyAll(); } }
    @Override public void close() { http.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200; JSONObject reply;
        try { reply = route(exchange); }
        catch (Refusal refusal) { status = refusal.status; reply = error(refusal.getMessage()); }
        catch (Exception e) { status = 400; reply = error("bad request: " + e.getMessage()); }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static JSONObject error(String message) { try { return new JSONObject().put("error", message); } catch (Exception e) { throw new IllegalStateException(e); } }

    private JSONObject route(HttpExchange exchange) throws Exception {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        if (origin != null && !origin.equals(allowedOrigin)) throw new Refusal(403, "invalid origin");
        String method = exchange.getRequestMethod(); String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        if (path.length == 2 && "rooms".equals(path[1]) && "POST".equals(method)) {
            Room room = new Room(code(), token()); rooms.put(room.code, room);
            return new JSONObject().put("code", room.code).put("ownerToken", room.ownerToken);
        }
        if (path.length != 4 || !"rooms".equals(path[1])) throw new Refusal(404, "not found");
        Room room = rooms.get(path[2]);
        if (room == null) throw new Refusal(404, "room not found");
        synchronized (room) {
            if (room.revoked) throw new Refusal(410, "room revoked");
            if ("join".equals(path[3]) && "POST".equals(method)) { String token = token(); room.viewerTokens.add(token); return new JSONObject().put("viewerToken", token); }
            String auth = exchange.getRequestHeaders().getFirst("Authorization"), token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            String side = token.equals(room.ownerToken) ? "owner" : room.viewerTokens.contains(token) ? "viewer" : null;
            if (side == null) throw new Refusal(401, "invalid token");
            if ("revoke".equals(path[3]) && "POST".equals(method) && "owner".equals(side)) { room.revoked = true; room.notifyAll(); return new JSONObject().put("ok", true); }
            if (!"signals".equals(path[3])) throw new Refusal(404, "not found");
            if ("POST".equals(method)) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String to = body.getString("to");
                if (to.equals(side) || !("owner".equals(to) || "viewer".equals(to))) throw new Refusal(400, "invalid recipient");
                JSONObject message = new JSONObject().put("sequence", room.messages.size() + 1).put("type", body.getString("type")).put("payload", body.opt("payload") == null ? JSONObject.NULL : body.get("payload"));
                room.messages.add(message); room.recipients.add(to); room.notifyAll();
                return new JSONObject().put("sequence", room.messages.size());
            }
            long after = 0, wait = 0;
            String query = exchange.getRequestURI().getQuery();
            if (query != null) for (String pair : query.split("&")) {
                if (pair.startsWith("after=")) after = Long.parseLong(pair.substring(6));
                if (pair.startsWith("wait=")) wait = Math.min(30_000, Long.parseLong(pair.substring(5)));
            }
            long deadline = System.currentTimeMillis() + wait; JSONArray messages = new JSONArray();
            while (true) {
                if (room.revoked) throw new Refusal(410, "room revoked");
                for (int i = (int) Math.max(0, after); i < room.messages.size(); i++) if (room.recipients.get(i).equals(side)) messages.put(room.messages.get(i));
                long left = deadline - System.currentTimeMillis();
                if (messages.length() > 0 || left <= 0) return new JSONObject().put("messages", messages);
                room.wait(left);
            }
        }
    }

    private String code() { String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code; do { StringBuilder b = new StringBuilder(); for (int i = 0; i < 6; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length()))); code = b.toString(); } while (rooms.containsKey(code)); return code; }
    private static String token() { byte[] bytes = new byte[18]; RANDOM.nextBytes(bytes); StringBuilder b = new StringBuilder(); for (byte x : bytes) b.append(String.format("%02x", x)); return b.toString(); }
}
