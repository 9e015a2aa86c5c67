package xyz.garririo.bedrocksimplevoice.common.transport;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.function.BiConsumer;

/**
 * Outbound WebSocket queue bounded by frame count and bytes. Frames reach the transport in order,
 * one write in flight at a time. When the queue is full an audio frame is dropped; any other frame
 * means the client cannot keep up, so the connection is closed through the closer.
 */
public final class BoundedWebSocketOutboundQueue implements AutoCloseable {
    /** Close code and reason given to the closer for a client that cannot keep up. */
    private static final int SLOW_CLIENT_CLOSE_CODE = 1008;
    private static final String SLOW_CLIENT_CLOSE_REASON = "Outbound queue full";

    public interface Transport {
        boolean isOpen();

        void send(Frame frame, Completion completion);
    }

    public interface Completion {
        void succeeded();

        void failed(Throwable failure);
    }

    /** Receives changes, not totals: positive on enqueue, negative when frames leave or are discarded. */
    public interface Observer {
        void queued(int frames, long bytes);

        void droppedAudio();
    }

    public record Frame(String text, ByteBuffer binary, int size) {
        public boolean isBinary() {
            return binary != null;
        }

        public ByteBuffer binaryBuffer() {
            return binary.duplicate();
        }
    }

    private final int maxFrames;
    private final long maxBytes;
    private final Transport transport;
    private final Observer observer;
    private final BiConsumer<Integer, String> closer;
    private final ArrayDeque<Frame> pending = new ArrayDeque<>();
    private long pendingBytes;
    private boolean inFlight;
    private boolean closed;

    public BoundedWebSocketOutboundQueue(int maxFrames, long maxBytes, Transport transport,
                                         Observer observer, BiConsumer<Integer, String> closer) {
        this.maxFrames = maxFrames;
        this.maxBytes = maxBytes;
        this.transport = transport;
        this.observer = observer;
        this.closer = closer;
    }

    public boolean sendText(String text) {
        return enqueue(new Frame(text, null, text.getBytes(StandardCharsets.UTF_8).length), false);
    }

    public boolean sendBinary(byte[] payload, int offset, int length) {
        return sendBinary(ByteBuffer.wrap(payload, offset, length), true);
    }

    public boolean sendBinary(ByteBuffer payload) {
        return sendBinary(payload, true);
    }

    /** The payload is copied, so the caller may reuse its buffer once this returns. */
    public boolean sendBinary(ByteBuffer payload, boolean audio) {
        ByteBuffer copy = ByteBuffer.allocate(payload.remaining()).put(payload.duplicate()).flip();
        return enqueue(new Frame(null, copy, copy.remaining()), audio);
    }

    public synchronized int queuedFrames() {
        return pending.size();
    }

    private boolean enqueue(Frame frame, boolean audio) {
        boolean accepted;
        synchronized (this) {
            if (closed || !transport.isOpen()) return false;
            accepted = pending.size() < maxFrames && pendingBytes + frame.size() <= maxBytes;
            if (accepted) {
                pending.add(frame);
                pendingBytes += frame.size();
                observer.queued(1, frame.size());
            }
        }
        if (accepted) {
            pump();
        } else if (audio) {
            observer.droppedAudio();
        } else {
            close();
            closer.accept(SLOW_CLIENT_CLOSE_CODE, SLOW_CLIENT_CLOSE_REASON);
        }
        return accepted;
    }

    private void pump() {
        Frame next;
        synchronized (this) {
            if (inFlight || closed || pending.isEmpty()) return;
            next = pending.poll();
            pendingBytes -= next.size();
            inFlight = true;
            observer.queued(-1, -next.size());
        }
        transport.send(next, new Completion() {
            @Override public void succeeded() {
                synchronized (BoundedWebSocketOutboundQueue.this) {
                    inFlight = false;
                }
                pump();
            }

            @Override public void failed(Throwable failure) {
                synchronized (BoundedWebSocketOutboundQueue.this) {
                    inFlight = false;
                }
                close();
            }
        });
    }

    /** Discards what waits; later sends return false. */
    @Override public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (!pending.isEmpty()) observer.queued(-pending.size(), -pendingBytes);
            pending.clear();
            pendingBytes = 0;
        }
    }
}
