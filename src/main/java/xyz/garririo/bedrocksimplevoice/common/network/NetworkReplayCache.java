package xyz.garririo.bedrocksimplevoice.common.network;

import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Remembers nonces until they expire. A full cache refuses new nonces rather than forgetting live
 * ones, so a flood can never reopen a replay window.
 */
public final class NetworkReplayCache {
    private record Entry(String key, Instant expiresAt) {}

    private final int maxEntries;
    private final Map<String, Instant> entries = new HashMap<>();
    private final PriorityQueue<Entry> expiries =
            new PriorityQueue<>((left, right) -> left.expiresAt().compareTo(right.expiresAt()));

    public NetworkReplayCache(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    /** Returns false for a nonce that is still held, or when the cache is full of live entries. */
    public synchronized boolean claim(byte[] nonce, Instant expiresAt, Instant now) {
        while (!expiries.isEmpty() && expiries.peek().expiresAt().isBefore(now)) {
            Entry expired = expiries.poll();
            entries.remove(expired.key(), expired.expiresAt());
        }
        String key = Base64.getEncoder().encodeToString(nonce);
        if (entries.containsKey(key) || entries.size() >= maxEntries) {
            return false;
        }
        entries.put(key, expiresAt);
        expiries.add(new Entry(key, expiresAt));
        return true;
    }
}
