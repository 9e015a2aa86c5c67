/*
 * Tracks every live RelayChannel by random UUID and keeps counters of channels per server,
 * authenticated clients overall and per server, and the Android subset of those. create enforces
 * the global and per-server limits. Channels report authentication and Android reclassification
 * back through markAuthenticated and markAndroidApp, and their close calls remove, which releases
 * the counters. Mutating methods synchronize on the registry so the plain authenticatedChannels
 * map and the paired counters stay consistent, and the voiceCountChanged observer runs after each
 * change to the authenticated counts.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class RelayChannelRegistry {
    private final int maxBrowsers;
    private final int maxChannelsPerServer;
    private final RelayMetrics metrics;
    private final Map<UUID, RelayChannel> channels = new ConcurrentHashMap<>();
    /**
     * One counter per server id, removed again when it drops to zero.
     */
    private final Map<String, AtomicInteger> channelsByServer = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> authenticatedByServer = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> authenticatedAndroidByServer = new ConcurrentHashMap<>();
    private final AtomicInteger authenticated = new AtomicInteger();
    private final AtomicInteger authenticatedAndroid = new AtomicInteger();
    /**
     * Plain HashMap, touched only inside synchronized methods; it holds the nanoTime of
     * authentication for the connection-duration metric.
     */
    private final Map<UUID, Long> authenticatedChannels = new HashMap<>();
    /**
     * Called while the registry lock is held.
     */
    private volatile Runnable voiceCountChanged = () -> { };

    RelayChannelRegistry(int maxBrowsers, int maxChannelsPerServer, RelayMetrics metrics) {
        this.maxBrowsers = maxBrowsers;
        this.maxChannelsPerServer = maxChannelsPerServer;
        this.metrics = metrics;
    }

    /**
     * Returns null when full. The per-server count is incremented first and rolled back on
     * overflow: with a limit of 2, a third create counts 3, decrements back to 2 and returns null.
     * A UUID collision is rolled back the same way.
     */
    synchronized RelayChannel create(String serverId, BrowserRelaySocket browser,
                                     String firstMessage, ServerMetadata serverMetadata) {
        if (channels.size() >= maxBrowsers) return null;
        AtomicInteger serverCount = channelsByServer.computeIfAbsent(serverId, ignored -> new AtomicInteger());
        if (serverCount.incrementAndGet() > maxChannelsPerServer) {
            releaseServerCount(serverId, serverCount);
            return null;
        }

        RelayChannel channel = new RelayChannel(UUID.randomUUID(), serverId, browser,
                firstMessage, serverMetadata, this);
        RelayChannel previous = channels.putIfAbsent(channel.id(), channel);
        if (previous != null) {
            releaseServerCount(serverId, serverCount);
            return null;
        }
        return channel;
    }

    /**
     * A channel is returned only to the server it was created for.
     */
    RelayChannel claim(UUID channelId, String serverId) {
        RelayChannel channel = channels.get(channelId);
        return channel != null && channel.serverId().equals(serverId) ? channel : null;
    }

    /**
     * Removal by id and instance makes a repeated call a no-op, so counters are released once. The
     * android flag used for release matches what was counted, because markAndroidApp counts
     * authenticated channels as soon as they are reclassified.
     */
    synchronized void remove(RelayChannel channel) {
        if (channels.remove(channel.id(), channel)) {
            Long authenticatedAt = authenticatedChannels.remove(channel.id());
            if (authenticatedAt != null) {
                metrics.connectionEnded(System.nanoTime() - authenticatedAt);
                releaseAuthenticatedCount(channel.serverId(), channel.androidApp());
            }
            AtomicInteger count = channelsByServer.get(channel.serverId());
            if (count != null) releaseServerCount(channel.serverId(), count);
        }
    }

    /**
     * Each close calls remove, which modifies the concurrent map during this weakly consistent
     * iteration.
     */
    void closeServer(String serverId) {
        for (RelayChannel channel : channels.values()) {
            if (channel.serverId().equals(serverId)) channel.close(1012, "Game server disconnected");
        }
    }

    int size() { return channels.size(); }
    int authenticatedCount() { return authenticated.get(); }
    int authenticatedCount(String serverId) {
        AtomicInteger count = authenticatedByServer.get(serverId);
        return count == null ? 0 : count.get();
    }
    int authenticatedAndroidCount() { return authenticatedAndroid.get(); }
    int authenticatedAndroidCount(String serverId) {
        AtomicInteger count = authenticatedAndroidByServer.get(serverId);
        return count == null ? 0 : count.get();
    }

    /**
     * Synchronized so total and Android counts form a consistent pair.
     */
    synchronized ClientCounts clientCounts() {
        return new ClientCounts(authenticated.get(), authenticatedAndroid.get());
    }
    synchronized ClientCounts clientCounts(String serverId) {
        return new ClientCounts(authenticatedCount(serverId), authenticatedAndroidCount(serverId));
    }

    record ClientCounts(int total, int androidApp) {
        /**
         * Example: total 5 with 2 Android gives 3 web browsers.
         */
        int webBrowser() { return total - androidApp; }
    }

    /**
     * Removed or already counted channels are ignored, so a repeated auth_success counts once; a
     * channel already known to be Android is counted as Android now.
     */
    synchronized void markAuthenticated(RelayChannel channel) {
        if (channels.get(channel.id()) != channel || authenticatedChannels.containsKey(channel.id())) return;
        authenticatedChannels.put(channel.id(), System.nanoTime());
        authenticated.incrementAndGet();
        if (channel.androidApp()) recordAndroidAuthentication(channel.serverId());
        metrics.authenticationSucceeded();
        authenticatedByServer.computeIfAbsent(channel.serverId(), ignored -> new AtomicInteger())
                .incrementAndGet();
        voiceCountChanged.run();
    }

    /**
     * An unauthenticated channel only gets the flag; markAuthenticated counts it as Android later.
     */
    synchronized void markAndroidApp(RelayChannel channel) {
        if (channels.get(channel.id()) != channel || channel.androidApp()) return;
        channel.markAndroidApp();
        if (authenticatedChannels.containsKey(channel.id())) {
            recordAndroidAuthentication(channel.serverId());
            voiceCountChanged.run();
        }
    }

    private void recordAndroidAuthentication(String serverId) {
        authenticatedAndroid.incrementAndGet();
        metrics.androidAuthenticationSucceeded();
        authenticatedAndroidByServer.computeIfAbsent(serverId, ignored -> new AtomicInteger())
                .incrementAndGet();
    }

    void setVoiceCountChanged(Runnable observer) {
        this.voiceCountChanged = observer == null ? () -> { } : observer;
    }

    void closeAll(int code, String reason) {
        for (RelayChannel channel : channels.values()) channel.close(code, reason);
    }

    /**
     * Closes with 4008 every channel still unauthenticated and created before now minus
     * maximumAge.
     */
    void expirePending(Duration maximumAge) {
        long cutoff = System.nanoTime() - maximumAge.toNanos();
        channels.values().stream()
                .filter(channel -> !channel.authenticated() && channel.createdAtNanos() < cutoff)
                .forEach(channel -> channel.close(4008, "Authentication timeout"));
    }

    /**
     * The conditional remove only drops the entry if the map still holds this counter instance.
     */
    private void releaseServerCount(String serverId, AtomicInteger count) {
        if (count.decrementAndGet() <= 0) channelsByServer.remove(serverId, count);
    }

    /**
     * Global counters are clamped at zero; per-server entries are dropped once they reach zero.
     */
    private void releaseAuthenticatedCount(String serverId, boolean androidApp) {
        authenticated.updateAndGet(value -> Math.max(0, value - 1));
        AtomicInteger count = authenticatedByServer.get(serverId);
        if (count != null && count.decrementAndGet() <= 0) authenticatedByServer.remove(serverId, count);
        if (androidApp) {
            authenticatedAndroid.updateAndGet(value -> Math.max(0, value - 1));
            AtomicInteger androidCount = authenticatedAndroidByServer.get(serverId);
            if (androidCount != null && androidCount.decrementAndGet() <= 0)
                authenticatedAndroidByServer.remove(serverId, androidCount);
        }
        voiceCountChanged.run();
    }
}
