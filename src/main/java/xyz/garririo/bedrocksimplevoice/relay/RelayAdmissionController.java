/*
 * Decides whether relay connections from a client address are admitted. Browser connections pass a
 * per-address rate limit, a cap on concurrent browsers per address and a global cap on
 * unauthenticated browsers. Each returned BrowserAdmission then moves through CONNECTED, ROUTING,
 * AUTH_PENDING and AUTHENTICATED or AUTH_FAILED, and its close returns every slot it held. Network
 * connections are capped at eight concurrent per address plus a rate limit, and are released
 * through the returned Runnable. Registration and pairing are plain rate checks. Counters and
 * admission state change under this controller's monitor.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import xyz.garririo.bedrocksimplevoice.common.util.FixedWindowRateLimiter;

final class RelayAdmissionController {
    /**
     * Passed as the third constructor argument to every limiter built in this class.
     */
    private static final int MAX_TRACKED_ADDRESSES = 100_000;

    private final RelayLimits limits;
    private final RelayMetrics metrics;
    private final FixedWindowRateLimiter registrations;
    private final FixedWindowRateLimiter browserConnections;
    private final FixedWindowRateLimiter pairingAttempts;
    /**
     * Open browser admissions per normalized address. An entry is removed when its count falls to
     * zero.
     */
    private final Map<String, AtomicInteger> activeByAddress =
            new ConcurrentHashMap<>();
    /**
     * Browsers admitted and not yet authenticated, across all addresses. It is read and written
     * only inside synchronized methods.
     */
    private int unauthenticated;
    /**
     * A plain HashMap, so it is accessed only inside synchronized methods.
     */
    private final Map<String, Integer> networkByAddress = new HashMap<>();
    private final FixedWindowRateLimiter networkConnections =
            new FixedWindowRateLimiter(30, Duration.ofMinutes(1),
                    MAX_TRACKED_ADDRESSES);

    RelayAdmissionController(RelayLimits limits, RelayMetrics metrics) {
        this.limits = limits;
        this.metrics = metrics;
        this.registrations = new FixedWindowRateLimiter(limits.newServersPerHour(),
                Duration.ofHours(1), MAX_TRACKED_ADDRESSES);
        this.browserConnections = new FixedWindowRateLimiter(
                limits.browserConnectsPerMinute(), Duration.ofMinutes(1),
                MAX_TRACKED_ADDRESSES);
        this.pairingAttempts = new FixedWindowRateLimiter(
                limits.pairingAttemptsPerMinute(), Duration.ofMinutes(1),
                MAX_TRACKED_ADDRESSES);
    }

    synchronized BrowserAdmission admitBrowser(String address) {
        address = normalize(address);
        if (!browserConnections.allow(address)) {
            metrics.rejectedConnection();
            return null;
        }
        AtomicInteger perAddress =
                activeByAddress.computeIfAbsent(address, ignored -> new AtomicInteger());
        // The count is raised first and lowered again on rejection. With maxBrowsersPerIp 4 and
        // four browsers open, a fifth raises it to 5, which exceeds 4, so it is put back to 4 and
        // null is returned.
        if (perAddress.incrementAndGet() > limits.maxBrowsersPerIp()) {
            releaseAddress(address, perAddress);
            metrics.rejectedConnection();
            return null;
        }
        // The per-address slot is already taken at this point, so it must be released on this path
        // too.
        if (unauthenticated >= limits.maxUnauthenticated()) {
            releaseAddress(address, perAddress);
            metrics.rejectedConnection();
            return null;
        }
        // The browser counts against maxUnauthenticated until it is authenticated or closed.
        unauthenticated++;
        metrics.browserOpened();
        return new BrowserAdmission(this, address, perAddress);
    }

    boolean allowRegistration(String address) {
        boolean allowed = registrations.allow(normalize(address));
        if (!allowed) metrics.rejectedConnection();
        return allowed;
    }

    boolean allowPairingAttempt(String address) {
        boolean allowed = pairingAttempts.allow(normalize(address));
        // A rejected pairing attempt is recorded as an authentication failure, not as a rejected
        // connection.
        if (!allowed) metrics.authFailure();
        return allowed;
    }

    synchronized Runnable admitNetwork(String address) {
        String key = normalize(address);
        int current = networkByAddress.getOrDefault(key, 0);
        // The concurrent cap is checked first. Because || short-circuits, an address already at
        // eight does not use up a rate-limiter slot.
        if (current >= 8 || !networkConnections.allow(key)) {
            metrics.rejectedConnection();
            return null;
        }
        networkByAddress.put(key, current + 1);
        // The flag lets the release Runnable be called many times while decrementing the count
        // only once.
        AtomicBoolean released = new AtomicBoolean();
        return () -> {
            if (released.compareAndSet(false, true)) releaseNetwork(key);
        };
    }

    private synchronized void releaseNetwork(String address) {
        int current = networkByAddress.getOrDefault(address, 0);
        // An entry is dropped at one or below, so the map holds no zero counts.
        if (current <= 1) networkByAddress.remove(address);
        else networkByAddress.put(address, current - 1);
    }

    /**
     * Each transition succeeds only from its expected previous state. Returning false tells the
     * caller that the step is out of order or that the admission is already closed.
     */
    private synchronized boolean beginRouting(BrowserAdmission admission) {
        if (admission.state != BrowserState.CONNECTED) return false;
        admission.state = BrowserState.ROUTING;
        return true;
    }

    private synchronized boolean authenticationPending(BrowserAdmission admission) {
        if (admission.state != BrowserState.ROUTING) return false;
        admission.state = BrowserState.AUTH_PENDING;
        metrics.authenticationPendingStarted();
        return true;
    }

    private synchronized void authenticated(BrowserAdmission admission) {
        if (admission.state != BrowserState.AUTH_PENDING) return;
        admission.state = BrowserState.AUTHENTICATED;
        metrics.authenticationPendingEnded();
        // An authenticated browser frees its unauthenticated slot. Math.max keeps the counter from
        // going below zero.
        unauthenticated = Math.max(0, unauthenticated - 1);
        metrics.browserAuthenticated();
    }

    /**
     * AUTH_FAILED still counts as unauthenticated, so close later releases that slot.
     */
    private synchronized void authenticationFailed(BrowserAdmission admission) {
        if (admission.state != BrowserState.ROUTING
                && admission.state != BrowserState.AUTH_PENDING) return;
        if (admission.state == BrowserState.AUTH_PENDING)
            metrics.authenticationPendingEnded();
        admission.state = BrowserState.AUTH_FAILED;
    }

    /**
     * Returning on CLOSED makes a repeated close harmless. Any state other than AUTHENTICATED also
     * gives back the unauthenticated slot.
     */
    private synchronized void close(BrowserAdmission admission) {
        BrowserState previous = admission.state;
        if (previous == BrowserState.CLOSED) return;
        admission.state = BrowserState.CLOSED;
        boolean wasUnauthenticated = previous != BrowserState.AUTHENTICATED;
        if (previous == BrowserState.AUTH_PENDING)
            metrics.authenticationPendingEnded();
        if (wasUnauthenticated) unauthenticated = Math.max(0, unauthenticated - 1);
        releaseAddress(admission.address, admission.perAddress);
        metrics.browserClosed(wasUnauthenticated);
    }

    private void releaseAddress(String address, AtomicInteger count) {
        if (count.decrementAndGet() <= 0)
            activeByAddress.remove(address, count);
    }

    private static String normalize(String address) {
        // Null or blank addresses share the single key "unknown". Keys are cut to 64 characters.
        String key = address == null || address.isBlank() ? "unknown" : address.trim();
        return key.substring(0, Math.min(64, key.length()));
    }

    enum BrowserState {
        CONNECTED,
        ROUTING,
        AUTH_PENDING,
        AUTHENTICATED,
        AUTH_FAILED,
        CLOSED
    }

    /**
     * A handle for one admitted browser; close releases what it holds, so it fits
     * try-with-resources.
     */
    static final class BrowserAdmission implements AutoCloseable {
        private final RelayAdmissionController owner;
        private final String address;
        private final AtomicInteger perAddress;
        /**
         * Volatile so that state() can read the value without the lock; writes happen under the
         * owner's monitor.
         */
        private volatile BrowserState state = BrowserState.CONNECTED;

        private BrowserAdmission(RelayAdmissionController owner,
                String address, AtomicInteger perAddress) {
            this.owner = owner;
            this.address = address;
            this.perAddress = perAddress;
        }

        boolean beginRouting() {
            return owner.beginRouting(this);
        }

        boolean authenticationPending() {
            return owner.authenticationPending(this);
        }

        void authenticated() {
            owner.authenticated(this);
        }

        void authenticationFailed() {
            owner.authenticationFailed(this);
        }

        BrowserState state() {
            return state;
        }

        @Override
        public void close() {
            owner.close(this);
        }
    }
}
