/*
 * Unit tests for the Flx3 framing and the payload codecs built on it, run with no device or
 * network. Owner and viewer instances are built from the same room code through WatchSession, so
 * each can decrypt the other's frames. The tests tamper with, replay or oversize frames and
 * payloads and expect GeneralSecurityException, IllegalArgumentException or ReplayException. Later
 * tests cover media fragmenting and reassembly, the priority outbox and the SuiteControl envelope.
 */
package cl.quanoren.flashlink.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

/** The protocol rules that every share rests on. */
public class Flx3Test {
    static final String ROOM = "K7M2QX";
    interface Call { void run() throws Exception; }
    /**
     * Runs call and passes only if it throws an instance of type; returning normally fails with
     * "accepted", and any other exception fails and shows that exception.
     */
    static void refused(Class<? extends Exception> type, Call call) {
        try { call.run(); fail("accepted"); } catch (Exception e) { assertTrue(e.toString(), type.isInstance(e)); }
    }
    static Flx3 owner(Integer epoch) throws Exception { return new Flx3(WatchSession.secret(ROOM), WatchSession.ownerPid(ROOM), WatchSession.viewerPid(ROOM), epoch); }
    /** Keeps a window of four sequences and two epochs. */
    static Flx3 viewer() throws Exception { return new Flx3(WatchSession.secret(ROOM), WatchSession.viewerPid(ROOM), WatchSession.ownerPid(ROOM), null, 4, 2); }
    /**
     * Flips the lowest bit of one byte in a copy, leaving the original frame valid for later use.
     */
    static byte[] changed(byte[] frame, int index) { byte[] copy = frame.clone(); copy[index] ^= 1; return copy; }

    @Test public void theTwoSidesReadEachOthersFramesCompressedOrNot() throws Exception {
        Flx3 owner = owner(null), viewer = viewer();
        // The arguments after the payload are kind, flags, compression allowed and timestamp. A
        // fresh sender numbers its first frame 1, and three bytes stay uncompressed even with
        // compression allowed.
        Flx3.Frame plain = viewer.decodeFrame(owner.encodeFrame(new byte[] { 1, 2, 3 }, Flx3.KIND_STATS, Flx3.FLAG_ACK_REQUESTED, true, 77));
        assertEquals(Flx3.KIND_STATS, plain.kind); assertTrue(plain.ackRequested()); assertEquals(1, plain.sequence); assertEquals(77, plain.timestampMs);
        assertEquals(Flx3.CODEC_NONE, plain.codec()); assertArrayEquals(new byte[] { 1, 2, 3 }, plain.payload);
        // The repeated JSON compresses, so the frame carries CODEC_DEFLATE and inflates back to
        // the same bytes.
        byte[] json = "{\"type\":\"state\",\"value\":1,\"type\":\"state\",\"value\":1,\"type\":\"state\",\"value\":1}".getBytes(StandardCharsets.UTF_8);
        Flx3.Frame packed = owner.decodeFrame(viewer.encodeFrame(json, Flx3.KIND_DATA, 0, true));
        assertEquals(Flx3.CODEC_DEFLATE, packed.codec()); assertArrayEquals(json, packed.payload);
    }

    @Test public void changedForeignOrUnknownFramesAreRefused() throws Exception {
        Flx3 owner = owner(null), viewer = viewer();
        byte[] frame = owner.encodeFrame(new byte[] { 9, 9 }, Flx3.KIND_DATA, 0, false);
        // A single flipped bit anywhere, in the header or in the sealed body up to its last byte,
        // fails authentication.
        for (int index : new int[] { 7, 17, 29, Flx3.HEADER_SIZE, frame.length - 1 }) refused(GeneralSecurityException.class, () -> viewer.decodeFrame(changed(frame, index)));
        refused(GeneralSecurityException.class, () -> viewer.decodeFrame(changed(frame, 4)));
        // Byte 5 holds the kind; 9 is not a known kind, and it is refused on decode here and on
        // encode just below.
        byte[] unknownKind = frame.clone(); unknownKind[5] = 9;
        refused(GeneralSecurityException.class, () -> viewer.decodeFrame(unknownKind));
        refused(IllegalArgumentException.class, () -> owner.encodeFrame(new byte[0], 9, 0, false));
        Flx3 other = new Flx3(WatchSession.secret("OTRA01"), WatchSession.viewerPid("OTRA01"), WatchSession.ownerPid("OTRA01"));
        refused(GeneralSecurityException.class, () -> other.decodeFrame(frame));
        // The untouched frame still decodes, so none of the refused attempts marked its sequence
        // as seen.
        assertArrayEquals(new byte[] { 9, 9 }, viewer.decodeFrame(frame).payload);
    }

    @Test public void replayWindowsPerEpoch() throws Exception {
        Flx3 viewer = viewer(), first = owner(1);
        byte[][] frames = new byte[6][];
        for (int i = 0; i < 6; i++) frames[i] = first.encodeFrame(new byte[] { (byte) i }, Flx3.KIND_DATA, 0, false);
        // A tampered copy of sequence 6 is refused before it reaches the replay window, so the
        // genuine frame is accepted next.
        refused(GeneralSecurityException.class, () -> viewer.decodeFrame(changed(frames[5], frames[5].length - 1)));
        viewer.decodeFrame(frames[5]);
        try { viewer.decodeFrame(frames[5]); fail(); } catch (Flx3.ReplayException e) { assertEquals(6, e.frame.sequence); }
        // With 6 as the highest sequence and a window of four, only 3 to 6 are tracked, so
        // sequence 2 is refused as a replay even though it was never seen; sequence 4 just below
        // is inside the window and unseen, so it is accepted out of order.
        refused(Flx3.ReplayException.class, () -> viewer.decodeFrame(frames[1]));
        assertEquals(4, viewer.decodeFrame(frames[3]).sequence);
        // A new epoch has its own window; past two epochs the oldest is forgotten, so its frames pass again.
        viewer.decodeFrame(owner(2).encodeFrame(new byte[0], Flx3.KIND_DATA, 0, false));
        Flx3 third = owner(3); byte[] latest = third.encodeFrame(new byte[0], Flx3.KIND_DATA, 0, false);
        viewer.decodeFrame(latest);
        refused(Flx3.ReplayException.class, () -> viewer.decodeFrame(latest));
        // Epochs 2 and 3 now fill the two kept slots, so sequence 6 of epoch 1 is accepted again.
        assertEquals(6, viewer.decodeFrame(frames[5]).sequence);
    }

    @Test public void deflateSavesSixBytesAndInflatesNoFurtherThanTheLimit() throws Exception {
        Flx3 owner = owner(null), viewer = viewer();
        byte[] small = "{\"type\":1}".getBytes(StandardCharsets.UTF_8);
        // This 10-byte body goes out uncompressed even though compression was allowed.
        assertEquals(Flx3.CODEC_NONE, viewer.decodeFrame(owner.encodeFrame(small, Flx3.KIND_DATA, 0, true)).codec());
        refused(IllegalArgumentException.class, () -> owner.encodeFrame(new byte[Flx3.MAX_PLAINTEXT + 1], Flx3.KIND_DATA, 0, false));
        // A deflated body that inflates past MAX_PLAINTEXT, sealed by the owner's key as encodeFrame would.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true); deflater.setInput(new byte[Flx3.MAX_PLAINTEXT + 1000]); deflater.finish();
        // copyOf trims the 4096-byte buffer to the byte count that deflate returned.
        byte[] bomb = new byte[4096]; bomb = Arrays.copyOf(bomb, deflater.deflate(bomb)); deflater.end();
        byte[] header = new byte[Flx3.HEADER_SIZE]; System.arraycopy("FLX3".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
        // The header is built by hand: magic at bytes 0–3, version at 4, kind at 5, and the codec
        // in the top two bits of byte 6.
        header[4] = Flx3.VERSION; header[5] = Flx3.KIND_DATA; header[6] = (byte) (Flx3.CODEC_DEFLATE << 6);
        System.arraycopy(owner.channelId(), 0, header, 8, 8); header[23] = 1; System.arraycopy(new byte[] { 0, 0, 0, 5 }, 0, header, 24, 4);
        // The 12-byte GCM nonce is copied from header bytes 16–23 and 24–27.
        byte[] nonce = new byte[12]; System.arraycopy(header, 16, nonce, 0, 8); System.arraycopy(header, 24, nonce, 8, 4);
        // gcm, txCipher and txSecret are private, so reflection reaches them to seal the body with
        // the owner's sending key.
        Method gcm = Flx3.class.getDeclaredMethod("gcm", Cipher.class, int.class, SecretKeySpec.class, byte[].class, byte[].class, byte[].class); gcm.setAccessible(true);
        Field cipher = Flx3.class.getDeclaredField("txCipher"), key = Flx3.class.getDeclaredField("txSecret"); cipher.setAccessible(true); key.setAccessible(true);
        byte[] sealed = (byte[]) gcm.invoke(null, cipher.get(owner), Cipher.ENCRYPT_MODE, key.get(owner), nonce, header, bomb);
        byte[] frame = Arrays.copyOf(header, Flx3.HEADER_SIZE + sealed.length); System.arraycopy(sealed, 0, frame, Flx3.HEADER_SIZE, sealed.length);
        // The viewer must refuse this frame, whose sealed body inflates to MAX_PLAINTEXT + 1000
        // bytes.
        refused(GeneralSecurityException.class, () -> viewer.decodeFrame(frame));
    }

    @Test public void payloadsRoundTripWithinTheirBounds() throws Exception {
        // The arguments are held count, timestamp, event ids, opcodes and event flags; opcode 300
        // comes back as 300 & 255 = 44, so only the low byte of an opcode is kept.
        Flx3.State state = Flx3.decodeState(Flx3.encodeState(3, 1234, new long[] { 1, 0xffffffffL }, new int[] { 1, 300 }, new int[] { 0, 2 }));
        assertEquals(3, state.held); assertEquals(1234, state.timestampMs); assertEquals(0xffffffffL, state.eventIds[1]); assertEquals(300 & 255, state.opcodes[1]); assertEquals(2, state.eventFlags[1]);
        // A jitter buffer of 65535 decodes as STATS_UNKNOWN, while rtt 300 and the full 32-bit
        // framesDecoded come back unchanged.
        Flx3.Stats stats = Flx3.decodeStats(Flx3.encodeStats(300, 65535, 0, 60, 0xffffffffL, 7));
        assertEquals(300, stats.rttMs); assertEquals(Flx3.STATS_UNKNOWN, stats.jitterBufferMs); assertEquals(0xffffffffL, stats.framesDecoded); assertEquals(7, stats.packetsLost);
        Flx3.MediaRequest request = Flx3.decodeMediaRequest(Flx3.encodeMediaRequest(new Flx3.MediaRequest(Flx3.REQUEST_KEYFRAME, Flx3.STREAM_VIDEO, 300)));
        assertEquals(Flx3.STREAM_VIDEO, request.stream); assertEquals(300, request.frameId);

        // Encode limits: an rtt above 65535, a framesDecoded above 32 bits, more than 64 events,
        // an event id above 32 bits and request type 2 are all refused.
        refused(IllegalArgumentException.class, () -> Flx3.encodeStats(65536, 0, 0, 0, 0, 0));
        refused(IllegalArgumentException.class, () -> Flx3.encodeStats(0, 0, 0, 0, 0x100000000L, 0));
        refused(IllegalArgumentException.class, () -> Flx3.encodeState(0, 0, new long[65], new int[65], new int[65]));
        refused(IllegalArgumentException.class, () -> Flx3.encodeState(0, 0, new long[] { 0x100000000L }, new int[1], new int[1]));
        refused(IllegalArgumentException.class, () -> Flx3.encodeMediaRequest(new Flx3.MediaRequest(2, Flx3.STREAM_VIDEO, 0)));
        // Decoding enforces the same rtt limit: varint 65536 padded with zeros to eight bytes is
        // refused.
        byte[] longRtt = Arrays.copyOf(Flx3.encodeVarint(65536), 8);
        refused(GeneralSecurityException.class, () -> Flx3.decodeStats(longRtt));
        // Malformed payloads are refused with GeneralSecurityException, the type decodeFrame uses
        // for tampered frames: a stats body resized to seven bytes, one ending on the continuation
        // byte 0x80, and the state and media-request bodies below.
        refused(GeneralSecurityException.class, () -> Flx3.decodeStats(Arrays.copyOf(Flx3.encodeStats(1, 1, 1, 1, 1, 1), 7)));
        refused(GeneralSecurityException.class, () -> Flx3.decodeStats(new byte[] { 1, 1, 1, 1, 1, (byte) 0x80 }));
        refused(GeneralSecurityException.class, () -> Flx3.decodeState(new byte[] { 0, 0, 65 }));
        refused(GeneralSecurityException.class, () -> Flx3.decodeState(new byte[] { 0, 0, 0, 0 }));
        refused(GeneralSecurityException.class, () -> Flx3.decodeState(new byte[] { 1, (byte) 0x85, 5 }));
        refused(GeneralSecurityException.class, () -> Flx3.decodeMediaRequest(new byte[] { 1, 1, 0, 0 }));
        refused(GeneralSecurityException.class, () -> Flx3.decodeMediaRequest(new byte[] { 1, 3, 0 }));
    }

    @Test public void mediaFragmentsReassembleInAnyOrder() throws Exception {
        byte[] data = new byte[2500]; for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // 2,500 bytes cut into fragments of at most 1,024 give 1024 + 1024 + 452, three parts.
        List<byte[]> parts = Flx3.fragmentMedia(Flx3.STREAM_VIDEO, 5, data, 1024, true);
        assertEquals(3, parts.size());
        Flx3.MediaFragment first = Flx3.decodeMediaFragment(parts.get(0), new int[] { 0 }), last = Flx3.decodeMediaFragment(parts.get(2), new int[] { 0 });
        assertTrue(first.keyframe() && first.first() && !first.last()); assertTrue(last.last() && !last.keyframe()); assertEquals(452, last.chunk.length);

        Flx3.MediaReassembler reassembler = new Flx3.MediaReassembler(6, 4096);
        // Fragments arrive as third, first and first again; add returns null until every part is
        // in, and the duplicate changes nothing.
        assertNull(reassembler.add(parts.get(2), 10)); assertNull(reassembler.add(parts.get(0), 11)); assertNull(reassembler.add(parts.get(0), 12));
        Flx3.CompletedMedia done = reassembler.add(parts.get(1), 13);
        // The completed frame keeps the timestamp of the first fragment to arrive, 10, not that of
        // the last, 13.
        assertArrayEquals(data, done.data); assertTrue(done.keyframe); assertEquals(10, done.timestampMs);

        List<byte[]> older = Flx3.fragmentMedia(Flx3.STREAM_VIDEO, 4, data, 1024, false), newer = Flx3.fragmentMedia(Flx3.STREAM_VIDEO, 9, data, 1024, false);
        reassembler.add(older.get(0), 0); reassembler.add(newer.get(0), 0);
        assertEquals(1, reassembler.pendingFrames());
        List<byte[]> key = Flx3.fragmentMedia(Flx3.STREAM_VIDEO, 7, data, 1024, true);
        reassembler.add(key.get(0), 0); reassembler.add(key.get(1), 0);
        // Keyframe 7's fragments displace whatever was pending: one frame is pending, and the
        // third fragment then completes frame 7.
        assertEquals(1, reassembler.pendingFrames());
        assertEquals(7, reassembler.add(key.get(2), 0).frameId);
        // Past maxFrameBytes the frame is dropped: the rest of it starts a frame that never completes.
        Flx3.MediaReassembler small = new Flx3.MediaReassembler(6, 2000);
        // The first two fragments reach 2,048 bytes, over the 2,000 limit; the repeated first
        // fragment then starts afresh, and the last fragment arrives without the middle one.
        small.add(parts.get(0), 0); small.add(parts.get(1), 0); small.add(parts.get(0), 0);
        assertNull(small.add(parts.get(2), 0));
        // A 2-byte limit against a 1,024-byte first fragment raises an error instead of returning
        // null.
        refused(GeneralSecurityException.class, () -> new Flx3.MediaReassembler(6, 2).add(parts.get(0), 0));
    }

    @Test public void theOutboxSendsAudioThenKeyframesThenVideo() throws Exception {
        Flx3.MediaOutbox outbox = new Flx3.MediaOutbox(250, 120, 4, 1024);
        outbox.push(Flx3.STREAM_VIDEO, 1, new byte[10], false, 0);
        outbox.push(Flx3.STREAM_AUDIO, 1, new byte[10], false, 0);
        outbox.push(Flx3.STREAM_VIDEO, 2, new byte[10], true, 0);
        // Keyframe 2 supersedes the queued non-key video frame 1, and the drop is counted once.
        assertEquals(1, outbox.superseded);
        outbox.push(Flx3.STREAM_VIDEO, 3, new byte[10], false, 0);
        List<byte[]> sent = outbox.drain(100);
        // The drain order is audio first, then the keyframe, then later video.
        assertEquals(Arrays.asList(Flx3.STREAM_AUDIO + ":1", Flx3.STREAM_VIDEO + ":2", Flx3.STREAM_VIDEO + ":3"), ids(sent));
        outbox.push(Flx3.STREAM_AUDIO, 2, new byte[10], false, 0);
        outbox.push(Flx3.STREAM_VIDEO, 4, new byte[10], false, 0);
        // At 130 ms the audio frame pushed at 0 has expired while the video frame pushed at the
        // same moment still goes out, so audio has the shorter age limit.
        assertEquals(Arrays.asList(Flx3.STREAM_VIDEO + ":4"), ids(outbox.drain(130)));
        assertEquals(1, outbox.expired);
        outbox.push(Flx3.STREAM_VIDEO, 5, new byte[10], false, 0);
        outbox.push(Flx3.STREAM_AUDIO, 3, new byte[4000], false, 0);
        assertEquals(1, outbox.overflow);
        // The 4,000-byte audio frame splits into four fragments (3 × 1024 + 928); video frame 5 is
        // counted as overflow and never drains, so only audio comes out.
        assertEquals(Arrays.asList(Flx3.STREAM_AUDIO + ":3", Flx3.STREAM_AUDIO + ":3", Flx3.STREAM_AUDIO + ":3", Flx3.STREAM_AUDIO + ":3"), ids(outbox.drain(1)));
    }
    static List<String> ids(List<byte[]> packets) throws Exception {
        List<String> out = new java.util.ArrayList<>();
        // Each packet decodes from offset 0 into a "stream:frameId" label.
        for (byte[] p : packets) { Flx3.MediaFragment f = Flx3.decodeMediaFragment(p, new int[] { 0 }); out.add(f.stream + ":" + f.frameId); }
        return out;
    }

    @Test public void suiteControlAndSessionIds() throws Exception {
        JSONObject hello = new JSONObject().put("type", "hello");
        byte[] framed = SuiteControl.encode(hello);
        // SuiteControl prefixes the JSON with the 8-byte ASCII marker FLX3CAP1.
        assertEquals("FLX3CAP1", new String(framed, 0, 8, StandardCharsets.US_ASCII));
        assertEquals("hello", SuiteControl.decode(framed).getString("type"));
        // A damaged marker makes decode return null rather than throw.
        assertNull(SuiteControl.decode(changed(framed, 0)));
        char[] big = new char[4100]; Arrays.fill(big, 'a');
        // A 4,100-character value is over the body limit on encode; on decode, a 4,097-byte body
        // after the marker yields null.
        refused(IllegalArgumentException.class, () -> SuiteControl.encode(new JSONObject().put("v", new String(big))));
        assertNull(SuiteControl.decode(Arrays.copyOf(framed, 8 + 4097)));
        // The owner and viewer ids of one room differ, while the same room gives the same secret
        // twice.
        assertFalse(Arrays.equals(WatchSession.ownerPid(ROOM), WatchSession.viewerPid(ROOM)));
        assertArrayEquals(WatchSession.secret(ROOM), WatchSession.secret(ROOM));
        assertNotNull(new Flx3(WatchSession.secret(ROOM), WatchSession.ownerPid(ROOM), WatchSession.viewerPid(ROOM)));
    }
}
