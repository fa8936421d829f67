/* Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native code built for Android only. */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A channel of a stand-in peer. Once negotiated with another stand-in peer in this process it is
 * paired with that side's channel of the same label, and send delivers to the other side's
 * observer on the signalling thread.
 */
public class DataChannel {
    public static class Init { public boolean ordered = true; public int maxRetransmitTimeMs = -1, maxRetransmits = -1; }
    public static class Buffer {
        public final ByteBuffer data; public final boolean binary;
        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }
    public interface Observer { void onBufferedAmountChange(long previousAmount); void onStateChange(); void onMessage(Buffer buffer); }
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label; private volatile State state = State.CONNECTING; private volatile Observer observer;
    volatile DataChannel remote;
    private final AtomicLong buffered = new AtomicLong();

    DataChannel(String label) { this.label = label; }
    public String label() { return label; }
    public State state() { return state; }
    public long bufferedAmount() { return buffered.get(); }
    public void registerObserver(Observer observer) { this.observer = observer; }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        ByteBuffer data = buffer.data.duplicate(); byte[] copy = new byte[data.remaining()]; data.get(copy);
        DataChannel other = remote;
        if (other == null) return true;
        buffered.addAndGet(copy.length);
        PeerConnection.post(() -> {
            buffered.addAndGet(-copy.length);
            Observer target = other.observer;
            if (other.state == State.OPEN && target != null) target.onMessage(new Buffer(ByteBuffer.wrap(copy), buffer.binary));
        });
        return true;
    }

    public void close() { PeerConnection.post(this::closeNow); }

    /** Closes this side and its pair; runs on the signalling thread. */
    void closeNow() { DataChannel other = remote; remote = null; setState(State.CLOSED); if (other != null) { other.remote = null; other.setState(State.CLOSED); } }

    /** Runs on the signalling thread. */
    void setState(State next) {
        if (state == next || state == State.CLOSED) return;
        state = next; Observer target = observer; if (target != null) target.onStateChange();
    }
}
