/*
 * Tests outbound and inbound WebSocket limits. HeldTransport records each frame with its
 * completion and never finishes it, so the test decides when BoundedWebSocketOutboundQueue may
 * send its next frame. An observer and a close callback tally queued frame and byte deltas,
 * dropped audio and close codes in shared fields. Further tests cover the per-key windows of
 * FixedWindowRateLimiter and the frame, byte and burst budgets of WebSocketIngressLimiter.
 */
package xyz.garririo.bedrocksimplevoice.common.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import xyz.garririo.bedrocksimplevoice.common.util.FixedWindowRateLimiter;
import xyz.garririo.bedrocksimplevoice.common.util.WebSocketIngressLimiter;

class TransportRulesTest {
    /** A transport that holds each write until the test completes it. */
    private static final class HeldTransport implements BoundedWebSocketOutboundQueue.Transport {
        /**
         * sent and pending grow in step, so pending.get(i) completes the write of sent.get(i).
         */
        final List<BoundedWebSocketOutboundQueue.Frame> sent = new ArrayList<>();
        final List<BoundedWebSocketOutboundQueue.Completion> pending = new ArrayList<>();

        @Override public boolean isOpen() { return true; }

        @Override public void send(BoundedWebSocketOutboundQueue.Frame frame, BoundedWebSocketOutboundQueue.Completion completion) {
            sent.add(frame);
            pending.add(completion);
        }
    }

    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicLong bytes = new AtomicLong();
    private final AtomicInteger dropped = new AtomicInteger();
    private final List<Integer> closes = new ArrayList<>();

    private BoundedWebSocketOutboundQueue queue(HeldTransport transport) {
        // The tests below fill this queue past the limits 2 and 1024. The observer adds signed
        // deltas, so frames and bytes return to zero once every queued frame has been sent or
        // discarded.
        return new BoundedWebSocketOutboundQueue(2, 1024, transport, new BoundedWebSocketOutboundQueue.Observer() {
            @Override public void queued(int frameDelta, long byteDelta) { frames.addAndGet(frameDelta); bytes.addAndGet(byteDelta); }
            @Override public void droppedAudio() { dropped.incrementAndGet(); }
        }, (code, reason) -> closes.add(code));
    }

    @Test
    void queueSendsInOrderOneAtATimeAndDropsAudioWhenFull() {
        HeldTransport transport = new HeldTransport();
        BoundedWebSocketOutboundQueue queue = queue(transport);
        assertTrue(queue.sendText("first"));
        assertTrue(queue.sendBinary(new byte[] {1, 2, 3}, 1, 2));
        assertTrue(queue.sendText("third"));
        // Only the first frame reaches the transport until its completion fires, while two frames
        // wait. A further binary frame then finds the queue full and is dropped as audio, and the
        // connection stays open.
        assertEquals(1, transport.sent.size());
        assertEquals(2, queue.queuedFrames());
        assertFalse(queue.sendBinary(ByteBuffer.wrap(new byte[] {9})));
        assertEquals(1, dropped.get());
        assertTrue(closes.isEmpty());

        transport.pending.get(0).succeeded();
        // Completing the first write releases the next frame. The slice at offset 1 with length 2
        // of {1,2,3} starts with byte 2.
        assertEquals(2, transport.sent.get(1).binaryBuffer().get(0));
        transport.pending.get(1).succeeded();
        transport.pending.get(2).succeeded();
        assertEquals("third", transport.sent.get(2).text());
        assertEquals(0, frames.get());
        assertEquals(0, bytes.get());
    }

    @Test
    void fullQueueClosesSlowClientForControlFramesAndDiscardsWaitingFrames() {
        HeldTransport transport = new HeldTransport();
        BoundedWebSocketOutboundQueue queue = queue(transport);
        queue.sendText("in flight");
        queue.sendText("waiting");
        assertTrue(queue.sendBinary(ByteBuffer.wrap(new byte[500]), false));
        // With the false argument, an overflow is not counted as dropped audio. Adding 600 bytes
        // to the 500 already waiting fails, so the queue closes with 1008 and discards the waiting
        // frames. From then on every send returns false.
        assertFalse(queue.sendBinary(ByteBuffer.wrap(new byte[600]), false));
        assertEquals(List.of(1008), closes);
        assertEquals(0, dropped.get());
        assertEquals(0, frames.get());
        assertEquals(0, bytes.get());
        assertFalse(queue.sendText("after close"));
    }

    @Test
    void fixedWindowLimitsPerKeyAndBoundsKeys() throws InterruptedException {
        // The limiter allows two calls per key in each 200 ms window and tracks two keys. "c" is
        // refused while "a" and "b" are held. After the window has passed, both "a" and "c" are
        // allowed again.
        FixedWindowRateLimiter limiter = new FixedWindowRateLimiter(2, Duration.ofMillis(200), 2);
        assertTrue(limiter.allow("a"));
        assertTrue(limiter.allow("a"));
        assertFalse(limiter.allow("a"));
        assertTrue(limiter.allow("b"));
        assertFalse(limiter.allow("c"));
        Thread.sleep(250);
        assertTrue(limiter.allow("a"));
        assertTrue(limiter.allow("c"));
    }

    @Test
    void ingressLimiterBudgetsFramesBytesAndBurst() {
        WebSocketIngressLimiter frameBudget = new WebSocketIngressLimiter(2, 1_000_000);
        assertTrue(frameBudget.tryAcquire(1));
        assertTrue(frameBudget.tryAcquire(1));
        assertFalse(frameBudget.tryAcquire(1));
        // Against a 1000-byte budget, a single 1001-byte request is refused. A 1000-byte request
        // uses the whole budget, so a further 500 fails. A third argument of 3000 lets 2500
        // through at once.
        WebSocketIngressLimiter byteBudget = new WebSocketIngressLimiter(100, 1000);
        assertFalse(byteBudget.tryAcquire(1001));
        assertTrue(byteBudget.tryAcquire(1000));
        assertFalse(byteBudget.tryAcquire(500));
        assertTrue(new WebSocketIngressLimiter(100, 1000, 3000).tryAcquire(2500));
    }
}
