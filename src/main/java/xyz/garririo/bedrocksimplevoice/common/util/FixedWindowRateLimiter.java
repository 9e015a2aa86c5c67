package xyz.garririo.bedrocksimplevoice.common.util;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows at most {@code limit} calls per key in each fixed window. At most {@code maxKeys} keys
 * are tracked; when that many keys have live windows, a new key is refused rather than letting
 * memory grow.
 */
public final class FixedWindowRateLimiter {
    private static final class Window {
        long start;
        int count;
    }

    private final int limit;
    private final long windowNanos;
    private final int maxKeys;
    private final Map<String, Window> windows = new HashMap<>();

    public FixedWindowRateLimiter(int limit, Duration window, int maxKeys) {
        this.limit = limit;
        this.windowNanos = window.toNanos();
        this.maxKeys = maxKeys;
    }

    public synchronized boolean allow(String key) {
        long now = System.nanoTime();
        Window window = windows.get(key);
        if (window == null) {
            if (windows.size() >= maxKeys) {
                windows.values().removeIf(existing -> now - existing.start >= windowNanos);
                if (windows.size() >= maxKeys) return false;
            }
            window = new Window();
            window.start = now;
            windows.put(key, window);
        } else if (now - window.start >= windowNanos) {
            window.start = now;
            window.count = 0;
        }
        if (window.count >= limit) return false;
        window.count++;
        return true;
    }
}
