package xyz.garririo.bedrocksimplevoice.common.util;

/**
 * Per-socket budget of incoming frames and bytes, refilled continuously. The frame bucket holds
 * one second of frames; the byte bucket holds {@code burstBytes}, so a single large message can
 * pass when the steady rate alone would not allow it.
 */
public final class WebSocketIngressLimiter {
    private final double framesPerSecond;
    private final double bytesPerSecond;
    private final double burstBytes;
    private double frames;
    private double bytes;
    private long refilledAt = System.nanoTime();

    public WebSocketIngressLimiter(int framesPerSecond, long bytesPerSecond) {
        this(framesPerSecond, bytesPerSecond, bytesPerSecond);
    }

    public WebSocketIngressLimiter(int framesPerSecond, long bytesPerSecond, long burstBytes) {
        this.framesPerSecond = framesPerSecond;
        this.bytesPerSecond = bytesPerSecond;
        this.burstBytes = burstBytes;
        this.frames = framesPerSecond;
        this.bytes = burstBytes;
    }

    public synchronized boolean tryAcquire(long messageBytes) {
        long now = System.nanoTime();
        double seconds = (now - refilledAt) / 1_000_000_000d;
        refilledAt = now;
        frames = Math.min(framesPerSecond, frames + seconds * framesPerSecond);
        bytes = Math.min(burstBytes, bytes + seconds * bytesPerSecond);
        if (frames < 1 || bytes < messageBytes) return false;
        frames--;
        bytes -= messageBytes;
        return true;
    }
}
