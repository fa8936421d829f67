/*
 * Frames, encrypts and authenticates messages between two participants who share a 32-byte session
 * secret, and defines the payload formats carried inside those frames. The constructor derives one
 * AES-GCM key per direction with HKDF, so each side's transmit key is the other side's receive
 * key. encodeFrame can deflate the body with a preset dictionary, then seals it under a nonce
 * built from the transmit sequence and epoch, using the 32-byte header as associated data.
 * decodeFrame reverses these steps and only then checks the sequence against a replay window kept
 * per epoch, so only authenticated frames change replay state. The static helpers build and parse
 * state, stats, media-fragment and keyframe-request payloads from unsigned varints; they also
 * split media frames into fragments, reassemble them, and queue outgoing fragments by priority and
 * deadline.
 */
package cl.quanoren.flashlink.tv;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the session keys, cipher objects, transmit counter and replay maps. encodeFrame and
 * decodeFrame are synchronized because they share that state and reinitialise the same Cipher
 * objects on every call.
 */
public final class Flx3 {
    /**
     * Written to header byte 4. decodeFrame requires exactly this value, so any other version is
     * rejected before it is parsed.
     */
    public static final int VERSION = 3;
    /**
     * A valid frame is at least HEADER_SIZE + TAG_SIZE = 48 bytes, because an empty body still
     * carries the 16-byte GCM tag. MAX_PLAINTEXT limits both what encodeFrame accepts and how far
     * decodeFrame will inflate. MAX_EVENTS caps the event count in a state payload.
     */
    public static final int HEADER_SIZE = 32, TAG_SIZE = 16, MAX_PLAINTEXT = 65536, MAX_EVENTS = 64;
    /**
     * STATS_UNKNOWN, 65535, is also the largest value the 16-bit stats durations may take.
     */
    public static final int STREAM_VIDEO = 1, STREAM_AUDIO = 2, STATS_UNKNOWN = 65535;
    /**
     * Frame kinds sit in header byte 5. Both encode and decode accept only the contiguous range
     * KIND_DATA to KIND_REQUEST, so a new kind must widen both range checks.
     */
    public static final int KIND_DATA=1, KIND_ACK=2, KIND_STATE=3, KIND_SNAPSHOT=4, KIND_PING=5, KIND_BYE=6, KIND_STATS=7, KIND_REQUEST=8;
    /**
     * The only request code that encodeMediaRequest and decodeMediaRequest accept.
     */
    public static final int REQUEST_KEYFRAME = 1;
    /**
     * Caller-chosen bits travel unchanged in header bytes 6-7 and are covered by the tag. Frame
     * has accessors only for the ack and redundant bits.
     */
    public static final int FLAG_ACK_REQUESTED = 1, FLAG_REDUNDANT = 2, FLAG_FRAGMENT = 4;
    // The codec occupies flag bits 14-15.
    public static final int FLAG_CODEC_SHIFT = 14, FLAG_CODEC_MASK = 3 << FLAG_CODEC_SHIFT;
    /**
     * Values stored in the two codec flag bits. inflate rejects any other value with a
     * GeneralSecurityException.
     */
    public static final int CODEC_NONE = 0, CODEC_DEFLATE = 1;
    /**
     * First four bytes of every frame, compared byte by byte on decode.
     */
    private static final byte[] MAGIC = { 'F', 'L', 'X', '3' };
    /**
     * HKDF info prefix. The constructor appends both participant ids in sorted order, so both
     * peers derive the same 64 bytes.
     */
    private static final byte[] KEY_INFO = "flashlink-v3/session-keys/".getBytes();
    /**
     * Preset dictionary used by both deflate and inflate, so both peers need byte-identical text.
     * dictionaryId gives peers a CRC-32 of it to compare.
     */
    private static final String DICTIONARY_TEXT = "{\"type\":,\"value\":,\"ts\":,\"id\":,\"x\":,\"y\":,\"lat\":,\"lon\":,\"alt\":,\"speed\":,\"acc\":,\"kind\":,\"seq\":,\"sensor\":,\"device\":,\"session\":,\"role\":,\"state\":,\"opcode\":,\"command\":,\"points\":,\"fence\":,\"enter\":,\"exit\":,true,false,null,0,1,2,3,4,5,6,7,8,9,-1volume,mute,play,pause,home,back,menu,next,previous,search,up,down,left,right,ok,power,channel,sourceflashlink,protocol,v2,telemetry,geofence,coordinate,position";
    /**
     * Encoded with the platform default charset. The text is all ASCII.
     */
    private static final byte[] DICTIONARY = DICTIONARY_TEXT.getBytes();
    /**
     * MEDIA_FLAG_KNOWN is 1|2|4 = 7. The fragment encoder and decoder both reject any flag bit
     * outside it.
     */
    public static final int MEDIA_FLAG_KEYFRAME=1, MEDIA_FLAG_FIRST=2, MEDIA_FLAG_LAST=4; private static final int MEDIA_FLAG_KNOWN=7;
    /**
     * Upper bound on MediaOutbox fragment size, and also its default.
     */
    public static final int MAX_MEDIA_FRAGMENT=1024;
    /**
     * Keys and ciphers are split by direction, so outgoing and incoming frames never use the same
     * key. The raw key arrays are used only to build the SecretKeySpecs.
     */
    private final byte[] txKey, rxKey, channelId; private final Cipher txCipher, rxCipher; private final SecretKeySpec txSecret, rxSecret;
    /**
     * epochs maps each peer epoch seen to its own ReplayWindow. epochOrder records those epochs in
     * first-seen order, so the earliest can be dropped once more than maxEpochs are held.
     * txSequence starts at zero and is incremented before use, so the first frame carries 1.
     */
    private final int epoch, replayWindowSize, maxEpochs; private final long startedMs; private final HashMap<Integer, ReplayWindow> epochs = new HashMap<>(); private final List<Integer> epochOrder = new ArrayList<>(); private long txSequence;
    /**
     * Uses a random epoch, a 1024-sequence replay window and four remembered peer epochs.
     */
    public Flx3(byte[] sessionSecret, byte[] localParticipantId, byte[] remoteParticipantId) throws GeneralSecurityException { this(sessionSecret, localParticipantId, remoteParticipantId, null, 1024, 4); }
    /**
     * A null fixedEpoch gives a random epoch, as in the three-argument form.
     */
    public Flx3(byte[] sessionSecret, byte[] localId, byte[] remoteId, Integer fixedEpoch) throws GeneralSecurityException { this(sessionSecret, localId, remoteId, fixedEpoch, 1024, 4); }
    /**
     * Both peers must pass the same secret with their ids swapped. Each then gets transmit and
     * receive keys that mirror the other's.
     */
    public Flx3(byte[] sessionSecret, byte[] localParticipantId, byte[] remoteParticipantId, Integer fixedEpoch, int replayWindowSize, int maxEpochs) throws GeneralSecurityException {
        if (sessionSecret.length != 32) throw new IllegalArgumentException("session secret must be 32 bytes");
        if (localParticipantId.length != 4 || remoteParticipantId.length != 4) throw new IllegalArgumentException("participant ids must be 4 bytes");
        // Equal ids leave no ordering to decide which half of the HKDF output each side transmits
        // with.
        if (compare(localParticipantId, remoteParticipantId) == 0) throw new IllegalArgumentException("participant ids must be distinct");
        // The channel id serves as the HKDF salt and fills header bytes 8-15. This lets
        // decodeFrame reject frames from other sessions before any decryption.
        channelId = channelIdFor(sessionSecret);
        // Ids are ordered by unsigned bytes: local 00 00 00 05 and remote 00 00 00 0A make local
        // the low id. Later comparisons test low by reference, which works because low is always
        // one of the two argument arrays.
        byte[] low = compare(localParticipantId, remoteParticipantId) < 0 ? localParticipantId : remoteParticipantId; byte[] high = low == localParticipantId ? remoteParticipantId : localParticipantId;
        // info is KEY_INFO followed by the low id and then the high id, so it is the same on both
        // peers whichever side builds it.
        byte[] info = new byte[KEY_INFO.length + 8]; System.arraycopy(KEY_INFO, 0, info, 0, KEY_INFO.length); System.arraycopy(low, 0, info, KEY_INFO.length, 4); System.arraycopy(high, 0, info, KEY_INFO.length + 4, 4);
        // The low participant sends with output bytes 0-31 and receives with bytes 32-63; the high
        // participant does the reverse. Each side's transmit key therefore equals the peer's
        // receive key.
        byte[] keys = hkdf(channelId, sessionSecret, info, 64); boolean lowIsLocal = low == localParticipantId; txKey = slice(keys, lowIsLocal ? 0 : 32, 32); rxKey = slice(keys, lowIsLocal ? 32 : 0, 32);
        // One Cipher per direction. gcm reinitialises each one with a fresh nonce for every frame.
        txCipher = Cipher.getInstance("AES/GCM/NoPadding"); rxCipher = Cipher.getInstance("AES/GCM/NoPadding");
        txSecret = new SecretKeySpec(txKey, "AES"); rxSecret = new SecretKeySpec(rxKey, "AES");
        // nextInt(Integer.MAX_VALUE) yields 0 to 2^31-2, so a random epoch is never negative. The
        // epoch fills the last four nonce bytes, so two instances with the same keys but different
        // epochs build different nonces for the same sequence.
        epoch = fixedEpoch != null ? fixedEpoch : new SecureRandom().nextInt(Integer.MAX_VALUE); this.replayWindowSize = replayWindowSize; this.maxEpochs = maxEpochs;
        // Base for the default frame timestamp.
        startedMs = System.currentTimeMillis();
    }
    /**
     * First 8 bytes of SHA-256 over the secret. It is static so a receiver can match a frame to a
     * session before constructing a Flx3.
     */
    public static byte[] channelIdFor(byte[] sessionSecret) throws GeneralSecurityException { return slice(MessageDigest.getInstance("SHA-256").digest(sessionSecret), 0, 8); }
    /**
     * channelId returns a copy, so callers cannot alter the value decodeFrame compares against.
     */
    public byte[] channelId() { return channelId.clone(); } public int epoch() { return epoch; } public long txSequence() { return txSequence; }
    /**
     * Hex CRC-32 of the dictionary bytes, left-padded to eight digits; a CRC of 0x1F2 becomes
     * "000001f2".
     */
    public static String dictionaryId() { CRC32 c = new CRC32(); c.update(DICTIONARY); String h = Long.toHexString(c.getValue()); while (h.length() < 8) h = "0" + h; return h; }
    /**
     * Timestamp is milliseconds since construction cast to int, so it wraps after about 24.8 days.
     */
    public byte[] encodeFrame(byte[] plaintext, int kind, int flags, boolean compress) throws GeneralSecurityException { return encodeFrame(plaintext, kind, flags, compress, (int)(System.currentTimeMillis() - startedMs)); }
    /**
     * Returns the header, then the ciphertext, then the 16-byte tag. The sequence is consumed
     * before encryption, so a call that fails inside gcm still advances it.
     */
    public synchronized byte[] encodeFrame(byte[] plaintext, int kind, int flags, boolean compress, int timestampMs) throws GeneralSecurityException {
        if (kind < KIND_DATA || kind > KIND_REQUEST) throw new IllegalArgumentException("unsupported frame type");
        if (plaintext.length > MAX_PLAINTEXT) throw new IllegalArgumentException("payload too large");
        // Any codec bits in the caller's flags are cleared, so the codec field reflects only what
        // this method actually did.
        flags &= ~FLAG_CODEC_MASK; byte[] body = plaintext;
        // The deflated body is kept only if it saves at least 6 bytes: 100 bytes packing to 95 are
        // sent raw, while 100 packing to 94 are sent deflated.
        if (compress) { byte[] packed = deflate(plaintext); if (packed.length + 6 <= plaintext.length) { body = packed; flags |= CODEC_DEFLATE << FLAG_CODEC_SHIFT; } }
        // Throws instead of wrapping, so this instance never repeats a sequence and therefore
        // never repeats a nonce.
        if (txSequence == Long.MAX_VALUE) throw new GeneralSecurityException("transmit sequence exhausted"); txSequence++;
        // Header layout: magic 0-3, version 4, kind 5, flags 6-7, channel id 8-15, sequence 16-23,
        // epoch 24-27, timestamp 28-31, all multi-byte fields big-endian.
        byte[] header = new byte[HEADER_SIZE]; System.arraycopy(MAGIC, 0, header, 0, 4); header[4] = VERSION; header[5] = (byte)kind; putBe16(header, 6, flags);
        System.arraycopy(channelId, 0, header, 8, 8); putBe64(header, 16, txSequence); putBe32(header, 24, epoch); putBe32(header, 28, timestampMs);
        // The nonce is the 8 sequence bytes followed by the 4 epoch bytes.
        byte[] nonce = new byte[12]; System.arraycopy(header, 16, nonce, 0, 8); putBe32(nonce, 8, epoch);
        // The whole header is GCM associated data, so a change to kind, flags, sequence, epoch or
        // timestamp makes the tag check fail on decode.
        byte[] ciphertext = gcm(txCipher, Cipher.ENCRYPT_MODE, txSecret, nonce, header, body); byte[] out = new byte[HEADER_SIZE + ciphertext.length];
        System.arraycopy(header, 0, out, 0, HEADER_SIZE); System.arraycopy(ciphertext, 0, out, HEADER_SIZE, ciphertext.length); return out;
    }
    /**
     * Cheap checks run first: length, magic, version, kind and channel id are tested before
     * decryption. The replay window is consulted only after the tag verifies and the body
     * inflates, so a corrupted or forged frame never changes replay state.
     */
    public synchronized Frame decodeFrame(byte[] frame) throws GeneralSecurityException, ReplayException {
        // 48 bytes is a header plus the tag of an empty body.
        if (frame.length < HEADER_SIZE + TAG_SIZE) throw new GeneralSecurityException("frame too short");
        for (int i=0;i<4;i++) if (frame[i]!=MAGIC[i]) throw new GeneralSecurityException("invalid frame header");
        if ((frame[4]&255)!=VERSION) throw new GeneralSecurityException("invalid frame version");
        int kind=frame[5]&255; if (kind<KIND_DATA||kind>KIND_REQUEST) throw new GeneralSecurityException("invalid frame type");
        for (int i=0;i<8;i++) if (frame[i+8]!=channelId[i]) throw new GeneralSecurityException("frame is not from this session");
        // getBe32 returns a signed int, so an epoch or timestamp with the top bit set comes back
        // negative.
        int flags=getBe16(frame,6); long seq=getBe64(frame,16); int frameEpoch=getBe32(frame,24), timestamp=getBe32(frame,28);
        // Rebuilds the nonce from the received header exactly as encodeFrame built it.
        byte[] header=slice(frame,0,HEADER_SIZE), nonce=new byte[12]; System.arraycopy(header,16,nonce,0,8); putBe32(nonce,8,frameEpoch);
        // doFinal verifies the tag and throws a GeneralSecurityException subclass on a mismatch.
        byte[] compressed=gcm(rxCipher,Cipher.DECRYPT_MODE,rxSecret,nonce,header,slice(frame,HEADER_SIZE,frame.length-HEADER_SIZE));
        // The codec comes from the authenticated flags. inflate holds uncompressed bodies to
        // MAX_PLAINTEXT as well.
        byte[] data=inflate((flags&FLAG_CODEC_MASK)>>FLAG_CODEC_SHIFT,compressed); Frame out=new Frame(kind,flags,seq,frameEpoch,timestamp,data);
        // A replay still throws with the fully decoded frame attached, so the caller can see what
        // was repeated.
        ReplayWindow window=epochs.get(frameEpoch); if (window!=null&&!window.check(seq)) throw new ReplayException(out);
        // The first frame of an unseen epoch creates that epoch's window. epochOrder.remove(0)
        // removes by index and returns the earliest epoch key, which is then dropped from epochs.
        // A later frame for a dropped epoch starts a new empty window.
        if (window==null){window=new ReplayWindow(replayWindowSize);epochs.put(frameEpoch,window);epochOrder.add(frameEpoch);while(epochOrder.size()>maxEpochs)epochs.remove(epochOrder.remove(0));}
        // The commit comes last, so a frame that failed any earlier step leaves the window
        // untouched.
        window.commit(seq); return out;
    }
    /**
     * Decoded result: payload is the decompressed plaintext, and flags still include the codec
     * bits, which codec() extracts.
     */
    public static final class Frame { public final int kind,flags,epoch,timestampMs; public final long sequence; public final byte[] payload; Frame(int kind,int flags,long sequence,int epoch,int timestampMs,byte[] payload){this.kind=kind;this.flags=flags;this.sequence=sequence;this.epoch=epoch;this.timestampMs=timestampMs;this.payload=payload;} public boolean ackRequested(){return (flags&FLAG_ACK_REQUESTED)!=0;} public boolean redundant(){return (flags&FLAG_REDUNDANT)!=0;} public int codec(){return (flags&FLAG_CODEC_MASK)>>FLAG_CODEC_SHIFT;} }
    /**
     * Kept separate from GeneralSecurityException so callers can tell a duplicate or too-old
     * authenticated frame from a malformed one.
     */
    public static final class ReplayException extends Exception { public final Frame frame; ReplayException(Frame frame){super("replayed or stale frame"); this.frame=frame;} }
    /**
     * held is a one-byte mask. The three arrays are parallel, with index i describing one event.
     */
    public static final class State{public final int held;public final long timestampMs;public final long[] eventIds;public final int[] opcodes,eventFlags;State(int held,long ts,long[] ids,int[] ops,int[] flags){this.held=held;timestampMs=ts;eventIds=ids;opcodes=ops;eventFlags=flags;}}
    /**
     * Fields match the six varints of a stats payload, in order.
     */
    public static final class Stats{public final int rttMs,jitterBufferMs,audioJitterMs,fps;public final long framesDecoded,packetsLost;Stats(int rttMs,int jitterBufferMs,int audioJitterMs,int fps,long framesDecoded,long packetsLost){this.rttMs=rttMs;this.jitterBufferMs=jitterBufferMs;this.audioJitterMs=audioJitterMs;this.fps=fps;this.framesDecoded=framesDecoded;this.packetsLost=packetsLost;}}
    /** Stats { rtt_ms, jitter_ms, audio_jitter_ms, fps, frames_decoded, packets_lost } using unsigned varints. */
    public static Stats decodeStats(byte[] payload) throws GeneralSecurityException { int[] p={0}; long rtt=readVarint(payload,p), jitter=readVarint(payload,p), audioJitter=readVarint(payload,p), fps=readVarint(payload,p), framesDecoded=readVarint(payload,p), packetsLost=readVarint(payload,p); if(p[0]!=payload.length) throw new GeneralSecurityException("trailing bytes in stats payload"); if(rtt>STATS_UNKNOWN||jitter>STATS_UNKNOWN||audioJitter>STATS_UNKNOWN) throw new GeneralSecurityException("stats duration out of range"); return new Stats((int)rtt,(int)jitter,(int)audioJitter,(int)fps,framesDecoded,packetsLost); }
    /**
     * Writes six unsigned varints in the order decodeStats reads them; decodeStats rejects
     * trailing bytes and durations above 65535. Out-of-range values throw here rather than being
     * truncated. For example, an rtt of 300 encodes as AC 02.
     */
    public static byte[] encodeStats(int rttMs,int jitterBufferMs,int audioJitterMs,int fps,long framesDecoded,long packetsLost){ ByteArrayOutputStream out=new ByteArrayOutputStream(12); for(int v:new int[]{rttMs,jitterBufferMs,audioJitterMs,fps}){ if(v<0||v>STATS_UNKNOWN) throw new IllegalArgumentException("stats field must fit in 16 bits"); byte[] b=encodeVarint(v); out.write(b,0,b.length);} for(long v:new long[]{framesDecoded,packetsLost}){ if(v<0||v>0xffffffffL) throw new IllegalArgumentException("stats counter must be a 32-bit unsigned integer"); byte[] b=encodeVarint(v); out.write(b,0,b.length);} return out.toByteArray(); }
    /**
     * Layout: held byte, varint timestamp, event-count byte of at most 64, then per event a varint
     * id, an opcode byte and a flag byte. The payload must end exactly after the last event; held
     * 1, timestamp 5 and no events is 01 05 00.
     */
    public static State decodeState(byte[] payload) throws GeneralSecurityException { if(payload.length<3) throw new GeneralSecurityException("state payload too short"); int held=payload[0]&255; int[] p={1}; long ts=readVarint(payload,p); if(p[0]>=payload.length) throw new GeneralSecurityException("state payload too short"); int count=payload[p[0]++]&255; if(count>MAX_EVENTS) throw new GeneralSecurityException("too many events"); long[] ids=new long[count]; int[] ops=new int[count]; int[] flags=new int[count]; for(int i=0;i<count;i++){ ids[i]=readVarint(payload,p); if(p[0]+2>payload.length) throw new GeneralSecurityException("truncated event"); ops[i]=payload[p[0]++]&255; flags[i]=payload[p[0]++]&255; } if(p[0]!=payload.length) throw new GeneralSecurityException("trailing bytes in state payload"); return new State(held,ts,ids,ops,flags); }
    /**
     * A null eventIds means zero events. opcodes and eventFlags may be longer than eventIds: only
     * the first count entries are written, each masked to its low 8 bits.
     */
    public static byte[] encodeState(int held,long timestampMs,long[] eventIds,int[] opcodes,int[] eventFlags){ if(held<0||held>255) throw new IllegalArgumentException("held mask must fit in one byte"); int count=eventIds==null?0:eventIds.length; if(count>MAX_EVENTS) throw new IllegalArgumentException("too many events"); if(opcodes==null||eventFlags==null||opcodes.length<count||eventFlags.length<count) throw new IllegalArgumentException("event arrays must match"); ByteArrayOutputStream out=new ByteArrayOutputStream(3+count*6); out.write(held); byte[] timestamp=encodeVarint(timestampMs); out.write(timestamp,0,timestamp.length); out.write(count); for(int i=0;i<count;i++){ if(eventIds[i]<0||eventIds[i]>0xffffffffL) throw new IllegalArgumentException("event_id must be a 32-bit unsigned integer"); byte[] id=encodeVarint(eventIds[i]); out.write(id,0,id.length); out.write(opcodes[i]&255); out.write(eventFlags[i]&255); } return out.toByteArray(); }
    /**
     * One slice of a media frame. fragmentIndex counts from 0 and must stay below fragmentCount.
     */
    public static final class MediaFragment{public final int stream,flags;public final long frameId,fragmentIndex,fragmentCount;public final byte[] chunk;public MediaFragment(int stream,int flags,long frameId,long fragmentIndex,long fragmentCount,byte[] chunk){this.stream=stream;this.flags=flags;this.frameId=frameId;this.fragmentIndex=fragmentIndex;this.fragmentCount=fragmentCount;this.chunk=chunk;}public boolean keyframe(){return(flags&MEDIA_FLAG_KEYFRAME)!=0;}public boolean first(){return(flags&MEDIA_FLAG_FIRST)!=0;}public boolean last(){return(flags&MEDIA_FLAG_LAST)!=0;}}
    /**
     * Layout: stream byte, flags byte, varint frameId, index and count, then the raw chunk with no
     * length prefix, so a fragment must be the last item in its payload.
     */
    public static byte[] encodeMediaFragment(MediaFragment fragment){ if(fragment.stream!=STREAM_VIDEO&&fragment.stream!=STREAM_AUDIO) throw new IllegalArgumentException("unsupported media stream"); if((fragment.flags&~MEDIA_FLAG_KNOWN)!=0) throw new IllegalArgumentException("unsupported media flags"); if(fragment.fragmentCount<1||fragment.fragmentIndex>=fragment.fragmentCount) throw new IllegalArgumentException("inconsistent fragment metadata"); ByteArrayOutputStream out=new ByteArrayOutputStream(12+fragment.chunk.length); out.write(fragment.stream); out.write(fragment.flags); for(long value:new long[]{fragment.frameId,fragment.fragmentIndex,fragment.fragmentCount}){byte[] encoded=encodeVarint(value);out.write(encoded,0,encoded.length);} out.write(fragment.chunk,0,fragment.chunk.length); return out.toByteArray(); }
    /**
     * Reads from position and, since the chunk has no length, takes every remaining byte and moves
     * position to the end. Applies the same stream, flag and metadata checks as the encoder.
     */
    public static MediaFragment decodeMediaFragment(byte[] payload,int[] position)throws GeneralSecurityException{if(position[0]+2>payload.length)throw new GeneralSecurityException("media fragment too short");int stream=payload[position[0]++]&255,flags=payload[position[0]++]&255;if(stream!=STREAM_VIDEO&&stream!=STREAM_AUDIO)throw new GeneralSecurityException("unsupported media stream");if((flags&~MEDIA_FLAG_KNOWN)!=0)throw new GeneralSecurityException("unsupported media flags");long frameId=readVarint(payload,position),index=readVarint(payload,position),count=readVarint(payload,position);if(count<1||index>=count)throw new GeneralSecurityException("inconsistent fragment metadata");byte[] chunk=new byte[payload.length-position[0]];System.arraycopy(payload,position[0],chunk,0,chunk.length);position[0]=payload.length;return new MediaFragment(stream,flags,frameId,index,count,chunk);}
    /**
     * Makes ceil(len/maxFragment) pieces, at least one. For example, 2500 bytes at 1024 give
     * chunks of 1024, 1024 and 452 bytes, flagged FIRST (plus KEYFRAME if set), nothing, and LAST.
     * Empty data yields one empty fragment flagged both FIRST and LAST.
     */
    public static List<byte[]> fragmentMedia(int stream,long frameId,byte[] data,int maxFragment,boolean keyframe){if(maxFragment<1)throw new IllegalArgumentException("maxFragment must be >= 1");int count=Math.max(1,(data.length+maxFragment-1)/maxFragment);List<byte[]> out=new ArrayList<>(count);for(int i=0;i<count;i++){int start=i*maxFragment,len=Math.min(data.length,start+maxFragment)-start;byte[] chunk=new byte[len];System.arraycopy(data,start,chunk,0,len);int f=(keyframe&&i==0?MEDIA_FLAG_KEYFRAME:0)|(i==0?MEDIA_FLAG_FIRST:0)|(i==count-1?MEDIA_FLAG_LAST:0);out.add(encodeMediaFragment(new MediaFragment(stream,f,frameId,i,count,chunk)));}return out;}
    /**
     * Only REQUEST_KEYFRAME with a video or audio stream passes encoding or decoding.
     */
    public static final class MediaRequest{public final int what,stream;public final long frameId;public MediaRequest(int what,int stream,long frameId){this.what=what;this.stream=stream;this.frameId=frameId;}}
    /** `[REQUEST_KEYFRAME,stream,frame_id_varint]` */
    public static byte[] encodeMediaRequest(MediaRequest request){if(request.what!=REQUEST_KEYFRAME||(request.stream!=STREAM_VIDEO&&request.stream!=STREAM_AUDIO))throw new IllegalArgumentException("unsupported media request");byte[]id=encodeVarint(request.frameId);byte[]out=new byte[2+id.length];out[0]=(byte)request.what;out[1]=(byte)request.stream;System.arraycopy(id,0,out,2,id.length);return out;}
    /**
     * Validates by re-encoding the parsed request and turning the encoder's
     * IllegalArgumentException into a GeneralSecurityException. For example, 01 01 07 decodes to a
     * keyframe request for video frame 7.
     */
    public static MediaRequest decodeMediaRequest(byte[]payload)throws GeneralSecurityException{if(payload.length<3)throw new GeneralSecurityException("media request too short");int[]p={2};long id=readVarint(payload,p);if(p[0]!=payload.length)throw new GeneralSecurityException("trailing media request bytes");MediaRequest r=new MediaRequest(payload[0]&255,payload[1]&255,id);try{encodeMediaRequest(r);}catch(IllegalArgumentException e){throw new GeneralSecurityException(e);}return r;}
    /**
     * keyframe is set if any fragment of the frame carried the flag. timestampMs is the value
     * passed with the fragment that opened the frame.
     */
    public static final class CompletedMedia{public final int stream,timestampMs;public final long frameId;public final boolean keyframe;public final byte[] data;CompletedMedia(int stream,long frameId,boolean keyframe,int timestampMs,byte[] data){this.stream=stream;this.frameId=frameId;this.keyframe=keyframe;this.timestampMs=timestampMs;this.data=data;}}
    /**
     * Collects fragments under a "stream:frameId" key and returns null until every index has
     * arrived, then returns the chunks joined in index order. Each fragment drops pending frames
     * of its stream with lower ids, and a keyframe fragment also drops higher ones. At maxPending
     * entries, the entry the HashMap iterator yields first is evicted, which need not be the
     * oldest. A count mismatch or a total above maxFrameBytes discards the frame, and a repeated
     * index is ignored. Counts above maxFrameBytes are refused before the parts array is
     * allocated.
     */
    public static final class MediaReassembler{private static final class Pending{int stream,fragmentCount,received,size,timestampMs;long frameId;boolean keyframe;byte[][]parts;}private final HashMap<String,Pending>pending=new HashMap<>();private final int maxPending,maxFrameBytes;public MediaReassembler(){this(6,4*1024*1024);}public MediaReassembler(int maxPending,int maxFrameBytes){if(maxPending<1||maxFrameBytes<1)throw new IllegalArgumentException("bounds must be >= 1");this.maxPending=maxPending;this.maxFrameBytes=maxFrameBytes;}public int pendingFrames(){return pending.size();}public CompletedMedia add(byte[]encoded,int timestampMs)throws GeneralSecurityException{MediaFragment f=decodeMediaFragment(encoded,new int[]{0});if(f.fragmentCount>maxFrameBytes)throw new GeneralSecurityException("fragment count out of range");for(Iterator<Map.Entry<String,Pending>> it=pending.entrySet().iterator();it.hasNext();){Pending old=it.next().getValue();if(old.stream==f.stream&&(old.frameId<f.frameId||f.keyframe()&&old.frameId>f.frameId))it.remove();}String key=f.stream+":"+f.frameId;Pending p=pending.get(key);if(p==null){if(pending.size()>=maxPending)pending.remove(pending.keySet().iterator().next());p=new Pending();p.stream=f.stream;p.frameId=f.frameId;p.fragmentCount=(int)f.fragmentCount;p.keyframe=f.keyframe();p.timestampMs=timestampMs;p.parts=new byte[p.fragmentCount][];pending.put(key,p);}p.keyframe|=f.keyframe();if(p.fragmentCount!=(int)f.fragmentCount){pending.remove(key);return null;}int index=(int)f.fragmentIndex;if(p.parts[index]!=null)return null;p.parts[index]=f.chunk;p.received++;p.size+=f.chunk.length;if(p.size>maxFrameBytes){pending.remove(key);return null;}if(p.received!=p.fragmentCount)return null;pending.remove(key);int size=0;for(byte[]c:p.parts)size+=c.length;byte[]data=new byte[size];int o=0;for(byte[]c:p.parts){System.arraycopy(c,0,data,o,c.length);o+=c.length;}return new CompletedMedia(f.stream,f.frameId,p.keyframe,p.timestampMs,data);}}
    /** Real-time outbox: expired frames are dropped and a video keyframe supersedes older queued video frames. */
    public static final class MediaOutbox{private static final class Queued{int stream,priority;long frameId,deadline,order;List<byte[]>fragments;}private final List<Queued>queue=new ArrayList<>();private final int latencyMs,audioLatencyMs,maxFragments,maxFragment;private long order;public long superseded,overflow,expired,sent;public MediaOutbox(){this(250,120,512,MAX_MEDIA_FRAGMENT);}public MediaOutbox(int latencyMs,int audioLatencyMs,int maxFragments,int maxFragment){if(latencyMs<1||audioLatencyMs<1||maxFragments<1||maxFragment<1||maxFragment>MAX_MEDIA_FRAGMENT)throw new IllegalArgumentException("invalid outbox limit");this.latencyMs=latencyMs;this.audioLatencyMs=audioLatencyMs;this.maxFragments=maxFragments;this.maxFragment=maxFragment;}public int pending(){int n=0;for(Queued q:queue)n+=q.fragments.size();return n;}private void expire(long now){for(int i=queue.size()-1;i>=0;i--){Queued q=queue.get(i);if(q.deadline<=now){expired+=q.fragments.size();queue.remove(i);}}}public int push(int stream,long frameId,byte[]data,boolean keyframe,long now){if(data.length>4*1024*1024)throw new IllegalArgumentException("media frame too large");List<byte[]>fragments=fragmentMedia(stream,frameId,data,maxFragment,keyframe);expire(now);if(stream==STREAM_VIDEO&&keyframe)for(int i=queue.size()-1;i>=0;i--){Queued q=queue.get(i);if(q.stream==stream&&q.frameId<frameId){superseded+=q.fragments.size();queue.remove(i);}}Queued item=new Queued();item.fragments=fragments;item.stream=stream;item.frameId=frameId;item.priority=stream==STREAM_AUDIO?0:(keyframe?1:2);item.deadline=now+(stream==STREAM_AUDIO?audioLatencyMs:latencyMs);item.order=++order;queue.add(item);while(pending()>maxFragments){Queued victim=queue.get(0);for(Queued q:queue)if(q.priority>victim.priority||q.priority==victim.priority&&q.order<victim.order)victim=q;overflow+=victim.fragments.size();queue.remove(victim);}return queue.contains(item)?fragments.size():0;}
    /**
     * Expires due items, then returns every remaining fragment sorted by the priority push
     * assigned (audio 0, video keyframes 1, other video 2) and, within a priority, by push order,
     * keeping each frame's fragments together. The queue is then left empty and sent grows by the
     * count. When push exceeds maxFragments, it evicts the item with the highest priority number,
     * oldest first, and returns 0 if the new item itself went.
     */
    public List<byte[]>drain(long now){expire(now);Collections.sort(queue,(a,b)->a.priority!=b.priority?Integer.compare(a.priority,b.priority):Long.compare(a.order,b.order));List<byte[]>out=new ArrayList<>();for(Queued q:queue)out.addAll(q.fragments);queue.clear();sent+=out.size();return out;}}
    /**
     * Reinitialises the cipher with a 128-bit tag on every call. The associated data must be
     * supplied before doFinal.
     */
    private static byte[] gcm(Cipher cipher,int mode,SecretKeySpec key,byte[] nonce,byte[] aad,byte[] input) throws GeneralSecurityException { cipher.init(mode,key,new GCMParameterSpec(TAG_SIZE*8,nonce)); cipher.updateAAD(aad); return cipher.doFinal(input); }
    /**
     * HKDF with HMAC-SHA256: the extract step keys HMAC with the salt over ikm. The expand step
     * chains blocks as HMAC(prk, previous block, info, counter byte) until length bytes exist, so
     * 64 bytes take two 32-byte blocks.
     */
    private static byte[] hkdf(byte[] salt,byte[] ikm,byte[] info,int length) throws GeneralSecurityException { Mac mac=Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(salt,"HmacSHA256")); byte[] prk=mac.doFinal(ikm); mac.init(new SecretKeySpec(prk,"HmacSHA256")); byte[] out=new byte[length]; byte[] prev=new byte[0]; int offset=0; for(int counter=1;offset<length;counter++){mac.reset();mac.update(prev);mac.update(info);mac.update((byte)counter);prev=mac.doFinal();int n=Math.min(prev.length,length-offset);System.arraycopy(prev,0,out,offset,n);offset+=n;} return out; }
    /**
     * Raw deflate with no zlib header, at the fastest level and primed with the dictionary.
     * Calling finish and then looping until finished drains all output 1024 bytes at a time.
     */
    private static byte[] deflate(byte[] input){Deflater deflater=new Deflater(Deflater.BEST_SPEED,true);try{deflater.setDictionary(DICTIONARY);deflater.setInput(input);deflater.finish();ByteArrayOutputStream out=new ByteArrayOutputStream(input.length);byte[] buffer=new byte[1024];while(!deflater.finished())out.write(buffer,0,deflater.deflate(buffer));return out.toByteArray();}finally{deflater.end();}}
    /**
     * Output is checked against MAX_PLAINTEXT as it grows, so a small compressed body cannot
     * expand without bound. The loop stops early if the inflater needs more input or a dictionary,
     * and returns whatever was produced so far.
     */
    private static byte[] inflate(int codec,byte[] input) throws GeneralSecurityException { if(codec==CODEC_NONE){if(input.length>MAX_PLAINTEXT) throw new GeneralSecurityException("payload too large");return input;} if(codec!=CODEC_DEFLATE) throw new GeneralSecurityException("unsupported codec: "+codec); Inflater inflater=new Inflater(true); ByteArrayOutputStream out=new ByteArrayOutputStream(input.length*2); try{inflater.setDictionary(DICTIONARY);inflater.setInput(input);byte[] buffer=new byte[1024];while(!inflater.finished()){int n=inflater.inflate(buffer);if(n==0&&(inflater.needsInput()||inflater.needsDictionary()))break;out.write(buffer,0,n);if(out.size()>MAX_PLAINTEXT)throw new GeneralSecurityException("compressed payload too large");}}catch(DataFormatException error){throw new GeneralSecurityException("invalid compressed payload",error);}finally{inflater.end();}return out.toByteArray(); }
    /**
     * Accepts any sequence above the highest committed one and rejects any that is size or more
     * below it. In between, it rejects only sequences already seen: with size 1024 and highest
     * 2000, 976 is rejected and an unseen 977 is accepted. commit prunes seen entries below
     * highest minus size whenever the highest advances.
     */
    static final class ReplayWindow{private final int size;private long highest;private final HashMap<Long,Boolean> seen=new HashMap<>(); ReplayWindow(int size){this.size=size;} boolean check(long seq){if(seq>highest)return true;if(highest-seq>=size)return false;return !seen.containsKey(seq);} void commit(long seq){if(seq>highest){highest=seq;long floor=highest-size;seen.entrySet().removeIf(e->e.getKey()<floor);}seen.put(seq,Boolean.TRUE);}}
    /**
     * Little-endian base-128: seven bits per byte, with the high bit meaning another byte follows,
     * up to 10 bytes. position is advanced in place, so several calls read consecutive fields.
     */
    public static long readVarint(byte[] input,int[] position) throws GeneralSecurityException { long result=0; for(int i=0;i<10;i++){if(position[0]>=input.length) throw new GeneralSecurityException("truncated varint"); int b=input[position[0]++]&255; result|=((long)(b&127))<<(7*i); if((b&128)==0) return result;} throw new GeneralSecurityException("varint too long"); }
    /**
     * Shifts with >>>, treating the value as unsigned, so negative values take 10 bytes and 0
     * encodes as the single byte 00.
     */
    public static byte[] encodeVarint(long value){ByteArrayOutputStream out=new ByteArrayOutputStream(10);while(true){int b=(int)(value&0x7fL);value>>>=7;if(value==0){out.write(b);break;}out.write(b|128);}return out.toByteArray();}
    /**
     * Unsigned lexicographic comparison over a's length. The constructor makes both ids 4 bytes
     * before calling it.
     */
    private static int compare(byte[] a,byte[] b){for(int i=0;i<a.length;i++){int x=a[i]&255,y=b[i]&255;if(x!=y)return x-y;}return 0;}
    private static byte[] slice(byte[] input,int offset,int length){byte[] out=new byte[length];System.arraycopy(input,offset,out,0,length);return out;}
    /**
     * Big-endian writers that keep only the low bits fitting each field width.
     */
    private static void putBe16(byte[] out,int o,int v){out[o]=(byte)(v>>>8);out[o+1]=(byte)v;} private static void putBe32(byte[] out,int o,int v){out[o]=(byte)(v>>>24);out[o+1]=(byte)(v>>>16);out[o+2]=(byte)(v>>>8);out[o+3]=(byte)v;} private static void putBe64(byte[] out,int o,long v){for(int i=0;i<8;i++)out[o+i]=(byte)(v>>>(56-8*i));}
    /**
     * getBe32 can return a negative int, and getBe64 assembles all eight bytes as a signed long.
     */
    private static int getBe16(byte[] data,int o){return((data[o]&255)<<8)|(data[o+1]&255);} private static int getBe32(byte[] data,int o){return((data[o]&255)<<24)|((data[o+1]&255)<<16)|((data[o+2]&255)<<8)|(data[o+3]&255);} private static long getBe64(byte[] data,int o){long r=0;for(int i=0;i<8;i++)r=(r<<8)|(data[o+i]&255L);return r;}
}
