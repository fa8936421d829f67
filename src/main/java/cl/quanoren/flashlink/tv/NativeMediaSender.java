/*
 * Encodes whatever is drawn into surface() to H.264 with a hardware encoder and sends each encoded
 * frame as fragments over a WebRTC data channel. The caller draws into surface(), calls start() to
 * launch a single loop thread, and calls close() to stop it and release the encoder. The loop
 * moves encoder output into the outbox, then into a pending send queue with per-frame deadlines.
 * It sends while the channel is open and not backed up, and drops expired packets while asking for
 * a keyframe. A format change produces a media-config message, and every two seconds a media-clock
 * stats message goes to the listener.
 */
package cl.quanoren.flashlink.tv;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.webrtc.DataChannel;

final class NativeMediaSender implements AutoCloseable {
    /**
     * A packet is dropped once 250 ms have passed since its capture time; sending pauses while the
     * channel holds more than 64 KiB unsent.
     */
    private static final long DEADLINE_MS = 250, MAX_BUFFERED = 64 * 1024;
    interface Listener { void config(JSONObject message); void stats(JSONObject message); void failed(Exception error); }
    /**
     * In pending it holds a packet to send; in timing it holds only a frame's timestamp and
     * deadline, with null bytes.
     */
    private static final class Pending { byte[] bytes; int timestamp; long deadline; Pending(byte[] b, int t, long d) { bytes=b; timestamp=t; deadline=d; }}
    private final MediaCodec encoder; private final Surface surface; private final Flx3.MediaOutbox outbox = new Flx3.MediaOutbox();
    /**
     * pending is the ordered send queue; timing maps a frame id to its timestamp and deadline
     * until that frame's packets are drained from the outbox.
     */
    private final ArrayDeque<Pending> pending = new ArrayDeque<>(); private final Map<Long, Pending> timing = new HashMap<>();
    /**
     * Starts at -1000 so the first keyframe request after startup passes the 500 ms throttle.
     */
    private final AtomicBoolean running = new AtomicBoolean(); private final AtomicLong lastKeyRequest = new AtomicLong(-1000L);
    /**
     * configBytes starts empty, so a key frame produced before any format change carries no
     * prefix.
     */
    private byte[] configBytes = new byte[0]; private long frameId, encoded, fragmentsSent, late, lastStatsMs, startMs;
    private final Flx3 flx3; private final DataChannel channel; private final Listener listener; private Thread thread; private String encoderName;

    /**
     * Throws if no suitable encoder is found or configuration fails; on failure the half-built
     * codec and surface are released before the exception is rethrown.
     */
    NativeMediaSender(int width, int height, int fps, int bps, Flx3 flx3, DataChannel channel, Listener listener) throws Exception {
        this.flx3 = flx3; this.channel = channel; this.listener = listener;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bps); format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Asks for a key frame every second, baseline profile and level 3.1.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline); format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        // Pick a hardware AVC encoder (skip software ones) that accepts surface input at this size and rate
        String selected = null; for (MediaCodecInfo candidate : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!candidate.isEncoder()) continue; String name = candidate.getName().toLowerCase(Locale.ROOT);
            // Encoders whose names start with these prefixes are skipped as software encoders.
            if (!(name.startsWith("omx.google.") || name.startsWith("c2.android."))) for (String type : candidate.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) continue; MediaCodecInfo.CodecCapabilities caps = candidate.getCapabilitiesForType(type);
                boolean surfaceColor=false; for (int color : caps.colorFormats) if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) surfaceColor=true;
                // The first listed encoder that passes wins; this break leaves the type loop, and
                // the check below leaves the codec loop.
                if (surfaceColor && caps.getVideoCapabilities().areSizeAndRateSupported(width,height,fps)) { selected=candidate.getName(); break; }
            }
            if (selected != null) break;
        }
        if (selected == null) throw new IllegalStateException("No hardware AVC surface encoder for requested profile");
        encoderName = selected;
        MediaCodec created = MediaCodec.createByCodecName(selected); Surface createdSurface = null;
        // The order is required by MediaCodec: the input surface is created after configure and
        // before start.
        try { created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); createdSurface = created.createInputSurface(); created.start(); }
        catch (Exception e) { if (createdSurface != null) createdSurface.release(); created.release(); throw e; }
        encoder=created; surface=createdSurface; startMs=nowMs();
    }
    /**
     * Monotonic milliseconds, used for all deadlines and relative times in this class.
     */
    static long nowMs() { return System.nanoTime()/1_000_000; }
    Surface surface() { return surface; }
    /**
     * Later calls do nothing; lastStatsMs is reset so the first stats message comes about two
     * seconds after start.
     */
    void start() { if (!running.compareAndSet(false,true)) return; lastStatsMs=nowMs(); thread=new Thread(this::loop,"flx3-hardware-media"); thread.start(); }
    void requestKeyframe() {
        long now=nowMs(), previous=lastKeyRequest.get();
        // Limits requests to one per 500 ms, and compareAndSet lets only one of several racing
        // callers through.
        if (now-previous<500 || !lastKeyRequest.compareAndSet(previous,now)) return;
        Bundle parameters=new Bundle(); parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME,0);
        try { encoder.setParameters(parameters); } catch (Exception ignored) {}
    }
    /**
     * Copies through a duplicate so the format's buffer position is left unchanged; null gives an
     * empty array.
     */
    private static byte[] bytes(ByteBuffer b) { if (b == null) return new byte[0]; ByteBuffer d=b.duplicate(); byte[] out=new byte[d.remaining()]; d.get(out); return out; }
    private void config(MediaFormat format) throws Exception {
        byte[] sps=bytes(format.getByteBuffer("csd-0")), pps=bytes(format.getByteBuffer("csd-1"));
        // configBytes is csd-0 followed by csd-1. In the scan below, the bytes 01 67 4D 40 1F
        // yield avc1.4D401F because 0x67 has low bits 7 and follows a 1; with no match the fixed
        // default string stays.
        configBytes=new byte[sps.length+pps.length]; System.arraycopy(sps,0,configBytes,0,sps.length); System.arraycopy(pps,0,configBytes,sps.length,pps.length);
        // Read profile, constraints and level from the SPS NAL unit to build the codec string
        String codecName="avc1.42E01F"; for(int i=0;i+3<sps.length;i++) if((sps[i]&0x1f)==7 && i>0 && sps[i-1]==1) { codecName=String.format(Locale.ROOT,"avc1.%02X%02X%02X",sps[i+1],sps[i+2],sps[i+3]); break; }
        // senderTimeMs is measured from startMs, which is set at construction.
        JSONObject message=new JSONObject(); message.put("type","media-config"); message.put("codec",codecName); message.put("width",format.getInteger(MediaFormat.KEY_WIDTH)); message.put("height",format.getInteger(MediaFormat.KEY_HEIGHT)); message.put("senderTimeMs",nowMs()-startMs); message.put("epoch",flx3.epoch()); message.put("encoder",encoderName); listener.config(message);
    }
    /**
     * Runs until close clears running. Any exception ends the loop and is passed to the listener,
     * unless shutdown has already begun.
     */
    private void loop() {
        try { MediaCodec.BufferInfo info=new MediaCodec.BufferInfo(); while(running.get()) {
            // Waits at most 5 ms for output, so sending and stats still run when no frame is
            // ready.
            int output=encoder.dequeueOutputBuffer(info,5000);
            if(output==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) config(encoder.getOutputFormat());
            else if(output>=0) try { if(info.size>0 && (info.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)==0) {
                // A frame over 4 MiB ends the loop with a failure.
                if(info.size>4*1024*1024) throw new IllegalStateException("encoded frame exceeds bound");
                // Key frames carry the SPS/PPS in front so a viewer can start decoding from them
                ByteBuffer source=encoder.getOutputBuffer(output); source.position(info.offset); source.limit(info.offset+info.size); boolean key=(info.flags&MediaCodec.BUFFER_FLAG_KEY_FRAME)!=0; byte[] frame=new byte[info.size+(key?configBytes.length:0)]; if(key) System.arraycopy(configBytes,0,frame,0,configBytes.length); source.get(frame,key?configBytes.length:0,info.size);
                // presentationTimeUs is treated as capture time on the same clock as nowMs; a
                // difference of more than 60 s ends the loop.
                long captureMs=info.presentationTimeUs/1_000; long skew=nowMs()-captureMs; if(Math.abs(skew)>60_000) throw new IllegalStateException("hardware timestamp is not monotonic capture time");
                // The timestamp later sent is capture time relative to startMs, narrowed to int,
                // and the deadline is capture time plus 250 ms.
                long id=++frameId; outbox.push(Flx3.STREAM_VIDEO,id,frame,key,captureMs); timing.put(id,new Pending(null,(int)(captureMs-startMs),captureMs+DEADLINE_MS)); encoded++;
            } } finally { encoder.releaseOutputBuffer(output,false); }
            // The outbox is drained only when the send queue is empty, so queued packets keep
            // their order. Each packet's frame id is read as a varint starting at byte 2, and
            // packets whose id is not in timing are dropped.
            long now=nowMs(); if(pending.isEmpty()) { for(byte[] packet : outbox.drain(now)) {
                long id=Flx3.readVarint(packet,new int[]{2}); Pending frameTiming=timing.get(id); if(frameTiming!=null) pending.add(new Pending(packet,frameTiming.timestamp,frameTiming.deadline));
            } timing.clear(); }
            // Handles at most 16 packets per pass. An expired head is dropped, counted as late and
            // triggers a keyframe request. Otherwise the head is sent only while the channel is
            // open with at most 64 KiB buffered, and a refused send leaves it queued for the next
            // pass.
            for(int budget=16;budget-->0 && running.get() && !pending.isEmpty();) { Pending next=pending.peek(); if(next.deadline<=now) { pending.remove(); late++; requestKeyframe(); }
                else if(channel.state()==DataChannel.State.OPEN && channel.bufferedAmount()<=MAX_BUFFERED) { byte[] fragment=flx3.encodeFrame(next.bytes,Flx3.KIND_DATA,Flx3.FLAG_FRAGMENT,false,next.timestamp); if(channel.send(new DataChannel.Buffer(ByteBuffer.wrap(fragment),true))) { pending.remove(); fragmentsSent++; } else break; }
                else break; }
            // timing is cleared once it holds more than 64 entries. In the stats, expired adds
            // outbox expiries to local late drops, and queued adds the outbox count to the send
            // queue size.
            if(timing.size()>64) timing.clear(); if(now-lastStatsMs>=2_000) { JSONObject message=new JSONObject(); message.put("type","media-clock"); message.put("mode","native-flx3"); message.put("encoder",encoderName); message.put("framesEncoded",encoded); message.put("fragmentsSent",fragmentsSent); message.put("expired",outbox.expired+late); message.put("overflow",outbox.overflow); message.put("queued",outbox.pending()+pending.size()); message.put("bufferedBytes",channel.bufferedAmount()); message.put("senderTimeMs",now-startMs); listener.stats(message); lastStatsMs=now; }
        } } catch (Exception e) { if(running.get()) listener.failed(e); }
    }
    /**
     * Waits up to 2 s for the loop thread and skips the join when called from that thread, which
     * then stops and releases the encoder and surface itself. If another caller finds the thread
     * still alive, the method returns without stopping or releasing them.
     */
    @Override public void close() { running.set(false); if(thread!=null && thread!=Thread.currentThread()) try { thread.join(2000); } catch(InterruptedException e) { Thread.currentThread().interrupt(); } if(thread!=null && thread!=Thread.currentThread() && thread.isAlive()) return; try { encoder.stop(); } catch(Exception ignored) {} encoder.release(); surface.release(); }
}
