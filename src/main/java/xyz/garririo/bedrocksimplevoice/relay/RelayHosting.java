/*
 * Holds the relay hosting settings, which are checked when the record is built: network ids mapped
 * to secrets, heartbeat and control timeout, health flag, log level and auth attempt rate. topic
 * and authenticate take the network id from the X-BSV-Relay-Network request header. With no
 * networks configured the relay is open: topic is empty and authenticate accepts every request.
 * Otherwise the header must name a configured network, and RelayHandshakeAuth checks the handshake
 * against the replay cache.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import xyz.garririo.bedrocksimplevoice.common.network.NetworkReplayCache;
import xyz.garririo.bedrocksimplevoice.common.network.NetworkTopic;
import xyz.garririo.bedrocksimplevoice.common.network.RelayHandshakeAuth;

record RelayHosting(
        Map<String, String> networks,
        Duration heartbeat,
        Duration controlTimeout,
        boolean healthEnabled,
        String logLevel,
        int authAttemptsPerMinute) {
    private static final Set<String> LOG_LEVELS = Set.of("INFO", "WARN", "ERROR");

    /**
     * Defaults authAttemptsPerMinute to 6000.
     */
    RelayHosting(Map<String, String> networks, Duration heartbeat, Duration controlTimeout, boolean healthEnabled, String logLevel) {
        this(networks, heartbeat, controlTimeout, healthEnabled, logLevel, 6000);
    }

    RelayHosting {
        // An immutable copy, so later changes to the caller's map have no effect here.
        networks = Map.copyOf(networks);
        // Each topic is derived once and discarded, so a bad secret or id fails at construction
        // rather than on the first request.
        networks.forEach((id, secret) ->
                NetworkTopic.derive(RelayHandshakeAuth.decodeSecret(secret), id));
        // toSeconds truncates. E.g. a 10 s heartbeat allows a timeout of 30 to 45 s, and a 15 s
        // heartbeat allows only 45 s.
        if (heartbeat.toSeconds() < 1 || heartbeat.toSeconds() > 15
                || controlTimeout.toSeconds() < heartbeat.toSeconds() * 3
                || controlTimeout.toSeconds() > 45) {
            throw new IllegalArgumentException("heartbeat-seconds must be 1-15; control-timeout-seconds must be 3x heartbeat to 45.");
        }
        if (!LOG_LEVELS.contains(logLevel)) throw new IllegalArgumentException("logging.level must be INFO, WARN or ERROR.");
        if (authAttemptsPerMinute < 1 || authAttemptsPerMinute > 100_000) {
            throw new IllegalArgumentException("limits.auth-attempts-per-minute must be between 1 and 100000.");
        }
    }

    /**
     * Open relay with no networks, a 15 s heartbeat, a 45 s timeout, health enabled and INFO
     * logging.
     */
    static RelayHosting managed() {
        return new RelayHosting(Map.of(), Duration.ofSeconds(15), Duration.ofSeconds(45), true, "INFO");
    }

    /**
     * Replaces the record's default toString so that secrets are never printed.
     */
    @Override public String toString() { return "RelayHosting[networks=" + networks.size() + ", secrets=redacted]"; }

    /** Derives the topic for the network named in the request header, or an empty topic without configured networks. */
    String topic(Function<String, String> headers) {
        if (networks.isEmpty()) return "";
        var id = headers.apply("X-BSV-Relay-Network");
        return NetworkTopic.derive(RelayHandshakeAuth.decodeSecret(networks.get(id)), id);
    }

    /**
     * A null topic skips the topic check. Otherwise a topic derived for another network, or with
     * another secret, is rejected before the handshake is verified.
     */
    boolean authenticate(String resource, String identity, String binding, String topic, Function<String, String> headers, NetworkReplayCache replay) {
        if (networks.isEmpty()) return true;
        var id = headers.apply("X-BSV-Relay-Network");
        var configured = id == null ? null : networks.get(id);
        if (configured == null) return false;
        var secret = RelayHandshakeAuth.decodeSecret(configured);
        if (topic != null && !NetworkTopic.derive(secret, id).equals(topic)) return false;
        // Checks the handshake against the wall clock, not an injected one.
        return RelayHandshakeAuth.verify(secret, resource, identity, binding, headers, replay, Instant.now());
    }
}
