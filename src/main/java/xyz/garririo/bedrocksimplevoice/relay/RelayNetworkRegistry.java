/*
 * Routes network status messages between backend control sockets and browser status subscribers,
 * grouped by topic. Backends register on a topic with attachBackend, and a topic only accepts
 * browser subscribers while some backend is registered on it. publish stores the latest heartbeat
 * per topic and backend, then forwards it to the topic's subscribers. A new subscriber receives
 * every unexpired stored heartbeat when it attaches. Mutating methods are synchronized, while the
 * two message-forwarding methods and sendPings read the concurrent maps without the lock.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class RelayNetworkRegistry {
    /**
     * Heartbeats older than 60 seconds are dropped, and a backend may replace its heartbeat at
     * most once every 5 seconds. Caps bound total and per-topic heartbeats and browser
     * subscribers.
     */
    private static final Duration HEARTBEAT_TTL = Duration.ofSeconds(60);
    private static final int MAX_HEARTBEATS = 20_000;
    private static final int MAX_HEARTBEATS_PER_TOPIC = 512;
    private static final Duration MIN_HEARTBEAT_INTERVAL = Duration.ofSeconds(5);
    private static final int MAX_SUBSCRIBERS = 1000;
    /**
     * One stored heartbeat per topic and backend id; a later publish for the same pair replaces
     * it.
     */
    private final ConcurrentMap<HeartbeatKey, Heartbeat> latest = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Set<NetworkStatusSocket>> subscribers = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Set<RelayControlSocket>> backendSubscribers = new ConcurrentHashMap<>();
    /**
     * Total browser subscribers across all topics, changed only under the lock.
     */
    private int subscriberCount;

    /**
     * Returns false when the topic, backend id or packet size (64 to 16,384 bytes) is invalid, or
     * when a rate limit or cap refuses it.
     */
    synchronized boolean publish(String serverId, String topic, String backendId, byte[] packet, Instant now) {
        if (!validTopic(topic) || !validIdentifier(backendId) || packet == null
                || packet.length < 64 || packet.length > 16_384) return false;
        HeartbeatKey key = new HeartbeatKey(topic, backendId);
        Heartbeat previous = latest.get(key);
        // A pair last seen at 10:00:00 is refused until 10:00:05.
        if (previous != null && now.isBefore(previous.seenAt().plus(MIN_HEARTBEAT_INTERVAL))) return false;
        // The per-topic and global caps apply only to new pairs, so existing pairs can always
        // refresh within the rate limit.
        if (previous == null && latest.keySet().stream().filter(existing ->
                existing.topic().equals(topic)).count() >= MAX_HEARTBEATS_PER_TOPIC) return false;
        // At the global cap, expired heartbeats are pruned once before refusing.
        if (previous == null && latest.size() >= MAX_HEARTBEATS) {
            removeExpired(now);
            if (latest.size() >= MAX_HEARTBEATS) return false;
        }
        Heartbeat heartbeat = new Heartbeat(serverId, topic, backendId, packet.clone(), now);
        latest.put(key, heartbeat);
        subscribers.getOrDefault(topic, Set.of()).forEach(subscriber -> subscriber.send(heartbeat));
        return true;
    }

    /**
     * Fails for a topic with no backend, or when the topic has 16 subscribers or the total has
     * reached 1000; an already attached socket skips both caps and receives the replay again.
     */
    synchronized boolean attach(String topic, NetworkStatusSocket socket, Instant now) {
        if (!validTopic(topic) || !knownTopic(topic)
                || ((subscribers.getOrDefault(topic, Set.of()).size() >= 16 || subscriberCount >= MAX_SUBSCRIBERS)
                && !subscribers.getOrDefault(topic, Set.of()).contains(socket))) return false;
        // Counts the socket only if the set did not already hold it.
        boolean added = subscribers.computeIfAbsent(topic, ignored -> ConcurrentHashMap.newKeySet()).add(socket);
        if (added) {
            subscriberCount++;
        }
        for (Heartbeat heartbeat : snapshot(topic, now)) socket.send(heartbeat);
        return true;
    }

    /**
     * Not synchronized; it reads the concurrent map directly.
     */
    boolean knownTopic(String topic) {
        Set<RelayControlSocket> backends = backendSubscribers.get(topic);
        return backends != null && !backends.isEmpty();
    }

    synchronized void detach(String topic, NetworkStatusSocket socket) {
        Set<NetworkStatusSocket> current = subscribers.get(topic);
        if (current != null && current.remove(socket)) {
            subscriberCount--;
            if (current.isEmpty()) subscribers.remove(topic, current);
        }
    }

    /**
     * A new topic is allowed while the total backend sockets are under 20,000; an existing topic
     * holds at most 512 distinct sockets.
     */
    synchronized boolean attachBackend(String topic, RelayControlSocket socket) {
        if (!validTopic(topic) || socket == null) return false;
        Set<RelayControlSocket> current = backendSubscribers.get(topic);
        if (current == null && backendSubscribers.values().stream().mapToInt(Set::size).sum() >= MAX_HEARTBEATS) return false;
        if (current != null && !current.contains(socket) && current.size() >= MAX_HEARTBEATS_PER_TOPIC) return false;
        backendSubscribers.computeIfAbsent(topic, ignored -> ConcurrentHashMap.newKeySet()).add(socket);
        return true;
    }

    synchronized void detachBackend(String topic, RelayControlSocket socket) {
        Set<RelayControlSocket> current = backendSubscribers.get(topic);
        if (current != null && current.remove(socket) && current.isEmpty()) backendSubscribers.remove(topic, current);
    }

    /**
     * Forwards a backend packet to the browser subscribers of a topic; returns false when none are
     * attached.
     */
    boolean publishBackendMessage(String topic, byte[] packet) {
        if (!validTopic(topic) || packet == null || packet.length < 64 || packet.length > 16_384) return false;
        Set<NetworkStatusSocket> current = subscribers.get(topic);
        if (current == null || current.isEmpty()) return false;
        current.forEach(socket -> socket.sendPacket(packet));
        return true;
    }

    /**
     * Forwards a packet the other way, to the backend sockets registered on the topic.
     */
    boolean publishProxyMessage(String topic, byte[] packet) {
        if (!validTopic(topic) || packet == null || packet.length < 64 || packet.length > 16_384) return false;
        Set<RelayControlSocket> current = backendSubscribers.get(topic);
        if (current == null || current.isEmpty()) return false;
        current.forEach(socket -> socket.sendNetworkMessage(packet));
        return true;
    }

    /**
     * All subscribers receive the same millisecond timestamp.
     */
    void sendPings() {
        long now = System.currentTimeMillis();
        subscribers.values().forEach(topicSubscribers -> topicSubscribers.forEach(subscriber -> subscriber.sendPing(now)));
    }

    /**
     * A heartbeat expires exactly at seenAt plus 60 seconds; snapshot uses the same boundary.
     */
    void removeExpired(Instant now) {
        latest.entrySet().removeIf(entry -> !now.isBefore(entry.getValue().seenAt().plus(HEARTBEAT_TTL)));
    }

    /**
     * Removes that server's heartbeats and backend sockets; browser subscribers stay attached.
     */
    synchronized void detachServer(String serverId) {
        latest.entrySet().removeIf(entry -> serverId.equals(entry.getValue().serverId()));
        backendSubscribers.forEach((topic, sockets) -> {
            sockets.removeIf(socket -> socket.serverId().equals(serverId));
            if (sockets.isEmpty()) backendSubscribers.remove(topic, sockets);
        });
    }

    private List<Heartbeat> snapshot(String topic, Instant now) {
        List<Heartbeat> result = new ArrayList<>();
        for (Map.Entry<HeartbeatKey, Heartbeat> entry : latest.entrySet()) {
            Heartbeat heartbeat = entry.getValue();
            if (heartbeat.topic().equals(topic) && now.isBefore(heartbeat.seenAt().plus(HEARTBEAT_TTL)))
                result.add(heartbeat);
        }
        return result;
    }

    /**
     * Exactly 43 characters drawn from letters, digits, underscore and hyphen.
     */
    static boolean validTopic(String topic) { return topic != null && topic.matches("[A-Za-z0-9_-]{43}"); }
    private static boolean validIdentifier(String value) { return value != null && value.matches("[A-Za-z0-9._-]{1,64}"); }

    private record HeartbeatKey(String topic, String backendId) {}
    /**
     * The constructor and accessor both copy the bytes, so no holder can change a stored packet.
     */
    record Heartbeat(String serverId, String topic, String backendId, byte[] packet, Instant seenAt) {
        Heartbeat { packet = packet.clone(); }
        @Override public byte[] packet() { return packet.clone(); }
    }
}
