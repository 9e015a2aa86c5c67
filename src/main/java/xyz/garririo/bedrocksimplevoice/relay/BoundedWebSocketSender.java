/*
 * Connects a Jetty WebSocket session to the shared BoundedWebSocketOutboundQueue, which holds
 * outgoing frames within the frame and byte limits taken from RelayLimits. The queue writes
 * through the Transport given here, reports queue depth and dropped audio to RelayMetrics through
 * the Observer, and is handed slowClientCloser. Every send method, queuedFrames and close only
 * delegate to the queue.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import xyz.garririo.bedrocksimplevoice.common.transport.BoundedWebSocketOutboundQueue;

final class BoundedWebSocketSender implements AutoCloseable {
    private final BoundedWebSocketOutboundQueue queue;

    BoundedWebSocketSender(
            Session session,
            RelayLimits limits,
            RelayMetrics metrics,
            BiConsumer<Integer, String> slowClientCloser
    ) {
        queue = new BoundedWebSocketOutboundQueue(
                limits.outboundQueueFrames(),
                limits.outboundQueueBytes(),
                new BoundedWebSocketOutboundQueue.Transport() {
                    @Override public boolean isOpen() {
                        return session.isOpen();
                    }

                    @Override public void send(BoundedWebSocketOutboundQueue.Frame frame,
                                               BoundedWebSocketOutboundQueue.Completion completion) {
                        // The Jetty callback passes each write's success or failure back to the
                        // queue's completion.
                        Callback callback = Callback.from(completion::succeeded, completion::failed);
                        // The frame's own kind picks between a binary and a text WebSocket
                        // message.
                        if (frame.isBinary()) {
                            session.sendBinary(frame.binaryBuffer(), callback);
                        } else {
                            session.sendText(frame.text(), callback);
                        }
                    }
                },
                new BoundedWebSocketOutboundQueue.Observer() {
                    @Override public void queued(int frames, long bytes) {
                        metrics.queued(frames, bytes);
                    }

                    @Override public void droppedAudio() {
                        metrics.droppedAudio();
                    }
                },
                slowClientCloser
        );
    }

    /**
     * The queue's boolean result is returned unchanged.
     */
    boolean sendText(String message) {
        return queue.sendText(message);
    }

    boolean sendBinary(byte[] payload, int offset, int length) {
        return queue.sendBinary(payload, offset, length);
    }

    boolean sendBinary(ByteBuffer payload) {
        return queue.sendBinary(payload);
    }

    /**
     * The audio flag is passed to the queue as is, so it can tell audio frames from other binary
     * frames.
     */
    boolean sendBinary(ByteBuffer payload, boolean audio) {
        return queue.sendBinary(payload, audio);
    }

    int queuedFrames() {
        return queue.queuedFrames();
    }

    /**
     * Closing only closes the queue; the session itself is not closed here.
     */
    @Override public void close() {
        queue.close();
    }
}
