/*
 * Collects relay counters and gauges, and serves them as a JSON operations summary, as Prometheus
 * text, and as byte-rate samples. Connection handlers call the event methods (browser opened,
 * authenticated or closed; payload received or sent; frames queued or dropped; latency measured),
 * which update atomic fields without locking. Readers sum those fields when asked, so a report's
 * values are not taken at one instant. Traffic rates come from comparing two successive samples
 * taken by sampleTrafficRates, and currentTrafficRates returns the last computed result without
 * sampling.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.json.JSONObject;

final class RelayMetrics {
    /**
     * Gauges that rise and fall with live sockets and outbound queues; most decrements clamp at
     * zero so an unmatched close cannot push a gauge negative.
     */
    private final AtomicInteger activeBrowsers = new AtomicInteger(), unauthenticatedBrowsers = new AtomicInteger(),
            authenticationPendingBrowsers = new AtomicInteger(),
            authenticatedBrowsers = new AtomicInteger(), queuedFrames = new AtomicInteger();
    private final AtomicLong queuedBytes = new AtomicLong();
    /**
     * Totals that only grow, held as LongAdder to keep contended increments cheap; reading them
     * costs a sum().
     */
    private final LongAdder droppedAudioFrames = new LongAdder(), authFailures = new LongAdder(),
            rejectedConnections = new LongAdder(),
            successfulAuthentications = new LongAdder(), successfulAndroidAuthentications = new LongAdder(),
            completedConnections = new LongAdder(),
            connectionDurationNanos = new LongAdder(), relayLatencyMillis = new LongAdder(),
            relayLatencySamples = new LongAdder(),
            receivedPayloadBytes = new LongAdder(), sentPayloadBytes = new LongAdder();
    /**
     * Per-server received and sent byte counters, created on the first payload for a server id and
     * dropped only by removeServerTraffic.
     */
    private final ConcurrentHashMap<String, TrafficCounter> serverTraffic = new ConcurrentHashMap<>();
    private final long startedAtMillis = System.currentTimeMillis();
    /**
     * Baseline for the next rate calculation; read and written only inside the synchronized
     * sampleTrafficRates.
     */
    private TrafficSample previousTrafficSample;
    /**
     * Volatile so currentTrafficRates can read the latest result without taking the lock; starts
     * as a not-ready snapshot with zero rates.
     */
    private volatile TrafficRateSnapshot cachedTrafficRates =
            new TrafficRateSnapshot(false, 0, 0, 0, Map.of());

    TrafficRateSnapshot currentTrafficRates() { return cachedTrafficRates; }

    /**
     * Zero or negative sizes are ignored; a null or blank server id still counts toward the global
     * total but not toward any server.
     */
    void receivedPayload(String serverId, long bytes) {
        if (bytes <= 0) return;
        receivedPayloadBytes.add(bytes);
        if (serverId != null && !serverId.isBlank())
            serverTraffic.computeIfAbsent(serverId, ignored -> new TrafficCounter()).received.add(bytes);
    }

    /**
     * Unlike receivedPayload, leaves the global received total unchanged, so only the named
     * server's figure grows.
     */
    void attributeReceivedPayload(String serverId, long bytes) {
        if (serverId != null && !serverId.isBlank() && bytes > 0)
            serverTraffic.computeIfAbsent(serverId, ignored -> new TrafficCounter()).received.add(bytes);
    }

    void sentPayload(String serverId, long bytes) {
        if (bytes <= 0) return;
        sentPayloadBytes.add(bytes);
        if (serverId != null && !serverId.isBlank())
            serverTraffic.computeIfAbsent(serverId, ignored -> new TrafficCounter()).sent.add(bytes);
    }

    /**
     * An unknown server id yields zero counts rather than null.
     */
    TrafficSnapshot trafficSnapshot(String serverId) {
        TrafficCounter counter = serverTraffic.get(serverId);
        return counter == null ? new TrafficSnapshot(0, 0)
                : new TrafficSnapshot(counter.received.sum(), counter.sent.sum());
    }

    void removeServerTraffic(String serverId) { serverTraffic.remove(serverId); }

    /**
     * Each counter is summed as the iteration reaches it, so servers are read at slightly
     * different moments; the result is an immutable copy.
     */
    Map<String, TrafficSnapshot> trafficByServer() {
        Map<String, TrafficSnapshot> snapshot = new HashMap<>();
        serverTraffic.forEach((serverId, counter) -> snapshot.put(serverId,
                new TrafficSnapshot(counter.received.sum(), counter.sent.sum())));
        return Map.copyOf(snapshot);
    }

    /**
     * Synchronized so two callers cannot both replace previousTrafficSample and compute rates
     * against the same baseline.
     */
    synchronized TrafficRateSnapshot sampleTrafficRates() {
        long sampledAtNanos = System.nanoTime();
        // Calls less than one second after the last sample return the cached result unchanged, so
        // every computed rate spans at least one second.
        if (previousTrafficSample != null && sampledAtNanos - previousTrafficSample.sampledAtNanos < 1_000_000_000L)
            return cachedTrafficRates;
        long received = receivedPayloadBytes.sum(), sent = sentPayloadBytes.sum();
        Map<String, TrafficSnapshot> perServer = trafficByServer();
        TrafficSample previous = previousTrafficSample;
        previousTrafficSample = new TrafficSample(sampledAtNanos, received, sent, perServer);
        // The first call only records a baseline and reports not ready; cachedTrafficRates keeps
        // its prior value.
        if (previous == null) return new TrafficRateSnapshot(false, 0, 0, 0, Map.of());
        // Elapsed time in seconds; for example 3000 received bytes at the previous sample, 5000
        // now, 2.0 seconds apart gives 1000 bytes per second.
        double sampleSeconds = (sampledAtNanos - previous.sampledAtNanos) / 1_000_000_000.0;
        if (!Double.isFinite(sampleSeconds) || sampleSeconds <= 0) return new TrafficRateSnapshot(false, 0, 0, 0, Map.of());
        Map<String, TrafficRate> rates = new HashMap<>();
        // Servers that appear only in the previous sample are left out; a server new since then is
        // compared against zero bytes.
        perServer.forEach((serverId, current) -> {
            TrafficSnapshot old = previous.perServer.getOrDefault(serverId, new TrafficSnapshot(0, 0));
            // Negative deltas clamp to zero, as happens when a server's counter was removed and
            // recreated and restarted from zero.
            rates.put(serverId, new TrafficRate(
                    Math.max(0, current.receivedBytes - old.receivedBytes) / sampleSeconds,
                    Math.max(0, current.sentBytes - old.sentBytes) / sampleSeconds));
        });
        cachedTrafficRates = new TrafficRateSnapshot(true, sampleSeconds,
                Math.max(0, received - previous.receivedBytes) / sampleSeconds,
                Math.max(0, sent - previous.sentBytes) / sampleSeconds, Map.copyOf(rates));
        return cachedTrafficRates;
    }

    void authenticationSucceeded() { successfulAuthentications.increment(); }

    void androidAuthenticationSucceeded() { successfulAndroidAuthentications.increment(); }

    /**
     * A negative duration is counted as a closed connection lasting zero.
     */
    void connectionEnded(long durationNanos) {
        completedConnections.increment();
        connectionDurationNanos.add(Math.max(0, durationNanos));
    }

    JSONObject operations() {
        long completed = completedConnections.sum(), latencySamples = relayLatencySamples.sum();
        // Averages become JSON null when there is nothing to average; two closed connections
        // totalling 3,000,000,000 ns give 1500.0 ms. The unroutedBrowsers field reports the same
        // gauge as unauthenticatedBrowsers.
        return new JSONObject()
                .put("activeBrowsers", activeBrowsers.get())
                .put("unauthenticatedBrowsers", unauthenticatedBrowsers.get())
                .put("authenticationPendingBrowsers", authenticationPendingBrowsers.get())
                .put("authenticatedBrowsers", authenticatedBrowsers.get())
                .put("unroutedBrowsers", unauthenticatedBrowsers.get())
                .put("successfulAuthentications", successfulAuthentications.sum())
                .put("successfulAndroidAuthentications", successfulAndroidAuthentications.sum())
                .put("authenticationFailures", authFailures.sum())
                .put("rejectedConnections", rejectedConnections.sum())
                .put("closedConnections", completed)
                .put("averageConnectionDurationMs", completed == 0 ? JSONObject.NULL
                        : connectionDurationNanos.sum() / (completed * 1_000_000.0))
                .put("droppedAudioFrames", droppedAudioFrames.sum())
                .put("queuedFrames", queuedFrames.get())
                .put("queuedBytes", queuedBytes.get())
                .put("controlRttMs", latencySamples == 0 ? JSONObject.NULL
                        : relayLatencyMillis.sum() / (double) latencySamples);
    }

    long receivedPayloadBytes() { return receivedPayloadBytes.sum(); }

    long sentPayloadBytes() { return sentPayloadBytes.sum(); }

    long startedAtMillis() { return startedAtMillis; }

    /**
     * A new socket counts as both active and unauthenticated; the pending gauge is tracked
     * separately by authenticationPendingStarted and authenticationPendingEnded.
     */
    void browserOpened() { activeBrowsers.incrementAndGet(); unauthenticatedBrowsers.incrementAndGet(); }

    /**
     * Moves one browser from the unauthenticated gauge to the authenticated one.
     */
    void browserAuthenticated() {
        unauthenticatedBrowsers.updateAndGet(value -> Math.max(0, value - 1));
        authenticatedBrowsers.incrementAndGet();
    }

    void authenticationPendingStarted() { authenticationPendingBrowsers.incrementAndGet(); }

    void authenticationPendingEnded() {
        authenticationPendingBrowsers.updateAndGet(value -> Math.max(0, value - 1));
    }

    /**
     * The caller must say which state the socket was in so the matching gauge is decremented; the
     * pending gauge is not touched here.
     */
    void browserClosed(boolean wasUnauthenticated) {
        activeBrowsers.updateAndGet(value -> Math.max(0, value - 1));
        if (wasUnauthenticated)
            unauthenticatedBrowsers.updateAndGet(value -> Math.max(0, value - 1));
        else
            authenticatedBrowsers.updateAndGet(value -> Math.max(0, value - 1));
    }

    /**
     * Adds the arguments as given with no clamping, so negative values lower the queue gauges.
     */
    void queued(int frames, long bytes) { queuedFrames.addAndGet(frames); queuedBytes.addAndGet(bytes); }

    void droppedAudio() { droppedAudioFrames.increment(); }

    void authFailure() { authFailures.increment(); }

    void rejectedConnection() { rejectedConnections.increment(); }

    /**
     * Only readings from 0 to 60,000 ms are kept; others are dropped from both the sum and the
     * sample count, leaving the average untouched.
     */
    void relayLatency(long milliseconds) {
        if (milliseconds >= 0 && milliseconds <= 60_000) {
            relayLatencyMillis.add(milliseconds);
            relayLatencySamples.increment();
        }
    }

    int activeBrowsers() { return activeBrowsers.get(); }

    int unauthenticatedBrowsers() { return unauthenticatedBrowsers.get(); }

    int authenticationPendingBrowsers() { return authenticationPendingBrowsers.get(); }

    int authenticatedBrowsers() { return authenticatedBrowsers.get(); }

    long droppedAudioFrames() { return droppedAudioFrames.sum(); }

    int queuedFrames() { return queuedFrames.get(); }

    /**
     * Builds Prometheus text exposition; server, channel, registration and database queue figures
     * come from the caller, the rest from this object.
     */
    String prometheus(int activeServers, int activeChannels, int registrations, int databaseQueueSize) {
        long latencySamples = relayLatencySamples.sum();
        // Reports 0 when no latency sample exists, where the JSON summary reports null.
        double averageLatency = latencySamples == 0 ? 0 : relayLatencyMillis.sum() / (double) latencySamples;
        // Locale.ROOT keeps the decimal separator a dot; the arguments must stay in the same order
        // as the placeholders in the template.
        return String.format(Locale.ROOT, """
                # HELP bsv_relay_active_servers Currently connected game servers.
                # TYPE bsv_relay_active_servers gauge
                bsv_relay_active_servers %d
                # HELP bsv_relay_active_browsers Currently admitted browser sockets.
                # TYPE bsv_relay_active_browsers gauge
                bsv_relay_active_browsers %d
                # HELP bsv_relay_unauthenticated_browsers Browser sockets not yet authenticated by a backend.
                # TYPE bsv_relay_unauthenticated_browsers gauge
                bsv_relay_unauthenticated_browsers %d
                # HELP bsv_relay_authentication_pending_browsers Browser sockets awaiting backend authentication.
                # TYPE bsv_relay_authentication_pending_browsers gauge
                bsv_relay_authentication_pending_browsers %d
                # HELP bsv_relay_authenticated_browsers Browser sockets authenticated by the backend.
                # TYPE bsv_relay_authenticated_browsers gauge
                bsv_relay_authenticated_browsers %d
                # HELP bsv_relay_active_channels Active browser-to-server channels.
                # TYPE bsv_relay_active_channels gauge
                bsv_relay_active_channels %d
                # HELP bsv_relay_registrations Stored relay server registrations.
                # TYPE bsv_relay_registrations gauge
                bsv_relay_registrations %d
                # HELP bsv_relay_outbound_queue_frames Frames waiting for asynchronous writes.
                # TYPE bsv_relay_outbound_queue_frames gauge
                bsv_relay_outbound_queue_frames %d
                # HELP bsv_relay_outbound_queue_bytes Bytes waiting for asynchronous writes.
                # TYPE bsv_relay_outbound_queue_bytes gauge
                bsv_relay_outbound_queue_bytes %d
                # HELP bsv_relay_database_queue_tasks SQLite mutations waiting in the bounded worker.
                # TYPE bsv_relay_database_queue_tasks gauge
                bsv_relay_database_queue_tasks %d
                # HELP bsv_relay_dropped_audio_frames_total Audio frames dropped by backpressure.
                # TYPE bsv_relay_dropped_audio_frames_total counter
                bsv_relay_dropped_audio_frames_total %d
                # HELP bsv_relay_auth_failures_total Rejected authentication attempts.
                # TYPE bsv_relay_auth_failures_total counter
                bsv_relay_auth_failures_total %d
                # HELP bsv_relay_rejected_connections_total Connections rejected by admission limits.
                # TYPE bsv_relay_rejected_connections_total counter
                bsv_relay_rejected_connections_total %d
                # HELP bsv_relay_control_latency_milliseconds Average control heartbeat round-trip.
                # TYPE bsv_relay_control_latency_milliseconds gauge
                bsv_relay_control_latency_milliseconds %.3f
                """, activeServers, activeBrowsers.get(), unauthenticatedBrowsers.get(),
                authenticationPendingBrowsers.get(),
                authenticatedBrowsers.get(), activeChannels, registrations, queuedFrames.get(), queuedBytes.get(),
                databaseQueueSize, droppedAudioFrames.sum(), authFailures.sum(), rejectedConnections.sum(),
                averageLatency);
    }

    /**
     * Cumulative byte counts for one server at the moment they were read.
     */
    record TrafficSnapshot(long receivedBytes, long sentBytes) {
        long totalBytes() { return receivedBytes + sentBytes; }
    }

    record TrafficRate(double receivedBytesPerSecond, double sentBytesPerSecond) {
        double totalBytesPerSecond() { return receivedBytesPerSecond + sentBytesPerSecond; }
    }

    /**
     * The ready flag is false until two samples at least one second apart exist; perServer holds
     * rates for servers seen in the newer sample.
     */
    record TrafficRateSnapshot(boolean ready, double sampleSeconds, double receivedBytesPerSecond,
                               double sentBytesPerSecond, Map<String, TrafficRate> perServer) {
        double totalBytesPerSecond() { return receivedBytesPerSecond + sentBytesPerSecond; }
    }

    /**
     * Totals and per-server counts kept as the baseline for the next rate calculation.
     */
    private record TrafficSample(long sampledAtNanos, long receivedBytes, long sentBytes,
                                 Map<String, TrafficSnapshot> perServer) {}

    /**
     * Keeps the two directions in separate adders so receive and send paths do not contend on one
     * counter.
     */
    private static final class TrafficCounter {
        private final LongAdder received = new LongAdder(), sent = new LongAdder();
    }
}
