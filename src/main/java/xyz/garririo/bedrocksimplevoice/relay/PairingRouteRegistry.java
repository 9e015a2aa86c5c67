/*
 * Keeps each pairing code's route in routes and a count of live codes per server in byServer. Each
 * removal lowers that count through release, and removeServer deletes the count instead. Expired
 * routes are removed lazily: on lookup by validRoute, and by a sweep in register that runs at most
 * about once per second. Capacity is bounded both overall and per server.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.time.Clock;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks temporary pairing-code-to-server routes.
 */
final class PairingRouteRegistry {
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Integer> byServer = new HashMap<>();
    private final int maximumCodes;
    private final int maximumPerServer;
    private final Clock clock;
    private long lastCleanup;

    PairingRouteRegistry() {
        this(200_000, 2048, Clock.systemUTC());
    }

    PairingRouteRegistry(int maximumCodes, int maximumPerServer, Clock clock) {
        if (maximumCodes < 1 || maximumPerServer < 1) {
            throw new IllegalArgumentException("Invalid pairing bounds");
        }
        this.maximumCodes = maximumCodes;
        this.maximumPerServer = maximumPerServer;
        this.clock = clock;
    }

    /**
     * Accepts only codes of 4 to 9 digits, and non-blank server IDs of up to 64 characters.
     * Re-registering a live code for the same server refreshes its expiry without taking another
     * slot. A live code owned by a different server is refused.
     */
    synchronized boolean register(String code, String serverId, long expiresAtMillis) {
        if (code == null || !code.matches("\\d{4,9}") || serverId == null
                || serverId.isBlank() || serverId.length() > 64) return false;
        long now = clock.millis();
        // The sweep also runs when the clock has moved backwards. lastCleanup starts at 0, so the
        // first call always sweeps.
        if (now - lastCleanup >= 1000L || now < lastCleanup) {
            routes.entrySet().removeIf(entry -> {
                if (entry.getValue().expiresAtMillis() > now) return false;
                release(entry.getValue().serverId());
                return true;
            });
            lastCleanup = now;
        }
        // Expiry is capped at five minutes: with now = 10,000 and a requested expiry of 1,000,000,
        // the route expires at 310,000.
        long expires = Math.min(expiresAtMillis, now + 5 * 60_000L);
        if (expires <= now) return false;
        Route existing = validRoute(code);
        if (existing != null && !existing.serverId().equals(serverId)) return false;
        if (existing == null) {
            if (routes.size() >= maximumCodes
                    || byServer.getOrDefault(serverId, 0) >= maximumPerServer) return false;
            byServer.merge(serverId, 1, Integer::sum);
        }
        routes.put(code, new Route(serverId, expires));
        return true;
    }

    synchronized String resolve(String code, String hintedServerId) {
        Route route = validRoute(code);
        return matches(route, hintedServerId) ? route.serverId() : null;
    }

    synchronized String consume(String code, String hintedServerId) {
        Route route = validRoute(code);
        if (!matches(route, hintedServerId)) return null;
        routes.remove(code);
        release(route.serverId());
        return route.serverId();
    }

    synchronized boolean isActive(String code, String hintedServerId) {
        return resolve(code, hintedServerId) != null;
    }

    synchronized void removeServer(String serverId) {
        routes.entrySet().removeIf(entry -> entry.getValue().serverId().equals(serverId));
        byServer.remove(serverId);
    }

    private Route validRoute(String code) {
        Route route = code == null ? null : routes.get(code);
        // A route is live while its expiry is strictly after now; at equality it is treated as
        // expired and removed.
        if (route == null || route.expiresAtMillis() > clock.millis()) return route;
        routes.remove(code);
        release(route.serverId());
        return null;
    }

    private static boolean matches(Route route, String serverId) {
        // A null or blank hint matches any server.
        return route != null && (serverId == null || serverId.isBlank()
                || serverId.equals(route.serverId()));
    }

    private void release(String serverId) {
        // The entry is dropped at zero, so byServer holds only servers with live codes.
        int remaining = byServer.getOrDefault(serverId, 0) - 1;
        if (remaining <= 0) byServer.remove(serverId);
        else byServer.put(serverId, remaining);
    }

    private record Route(String serverId, long expiresAtMillis) { }
}
