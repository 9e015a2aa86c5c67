/*
 * Runs a standalone voice relay. main parses the arguments, picks a config source, then builds a
 * RelayApplication that wires shared registries, stores and metrics together. start runs an
 * embedded Jetty server with a portal servlet, a downloads servlet and four WebSocket upgrade
 * mappings, and schedules periodic maintenance on one daemon thread. Each upgrade mapping passes
 * through the draining flag, origin or private-network authentication, and admission or registry
 * checks before it hands a socket object the shared registries. stop runs at most once: it drains,
 * closes channels, stops Jetty, then closes the stores.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;

import xyz.garririo.bedrocksimplevoice.common.network.NetworkReplayCache;
import xyz.garririo.bedrocksimplevoice.common.network.RelayHandshakeAuth;
import xyz.garririo.bedrocksimplevoice.common.util.FixedWindowRateLimiter;

public final class RelayApplication {

    private final RelayConfig config;
    private final RelayMetrics metrics = new RelayMetrics();
    private final RelayAdmissionController admission;
    private final ClientAddressResolver clientAddresses;
    private final RelayServerRegistry servers;
    private final RelayNetworkRegistry networks = new RelayNetworkRegistry();
    private final EcosystemStatusStore ecosystemStatus;
    private final DiagnosticsStore diagnostics;
    private final RelayHistoryStore history;
    private final DiscordInstallationWebhook installationWebhook;
    private final AdminAuthManager adminAuth;
    private final PairingRouteRegistry pairings = new PairingRouteRegistry();
    private final RelayChannelRegistry channels;
    private final Server server = new Server();
    private final Duration controlHeartbeatInterval;
    private final ScheduledExecutorService maintenance;
    private final String version;
    private final String build;
    /**
     * Only ever set to true in the code shown. Once set, /ws upgrades are refused with 503, and
     * the portal and browser sockets read it through draining::get.
     */
    private final AtomicBoolean draining = new AtomicBoolean();
    /**
     * Makes stop idempotent, since both the shutdown hook and main's finally block call it.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * Replay cache with room for 100,000 entries, shared by every private-relay handshake check in
     * allowUpgrade.
     */
    private final NetworkReplayCache upgradeReplay = new NetworkReplayCache(100_000);
    /**
     * Counts upgrade attempts per resolved remote address in one-minute windows, tracking up to
     * 100,000 keys. allowUpgrade consults it before any credential check.
     */
    private final FixedWindowRateLimiter upgradeAttempts;

    /**
     * Uses the configured hosting heartbeat as the control heartbeat interval.
     */
    RelayApplication(RelayConfig config) throws IOException {
        this(config, config.hosting().heartbeat());
    }

    /**
     * Construction order matters: metrics exists before admission, and admission before servers,
     * because each later object receives the earlier one.
     */
    RelayApplication(RelayConfig config, Duration controlHeartbeatInterval) throws IOException {
        this.config = config;
        this.upgradeAttempts = new FixedWindowRateLimiter(
                config.hosting().authAttemptsPerMinute(),
                Duration.ofMinutes(1),
                100_000);
        this.controlHeartbeatInterval = controlHeartbeatInterval;
        // A single daemon thread runs every maintenance task in turn, so tasks never overlap, and
        // the thread does not keep the JVM alive on its own.
        this.maintenance = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "bsv-relay-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        this.admission = new RelayAdmissionController(config.limits(), metrics);
        this.clientAddresses = new ClientAddressResolver(config.trustedProxyCidrs());
        this.servers = new RelayServerRegistry(
                config.dataDirectory(),
                config.autoRegister(),
                config.maxServers(),
                config.inactiveRegistrationLifetime(),
                config.claimCodesEnabled(),
                admission,
                metrics);
        this.ecosystemStatus = new EcosystemStatusStore(config.dataDirectory());
        this.diagnostics = new DiagnosticsStore(config.dataDirectory());
        this.history = new RelayHistoryStore(config.dataDirectory());
        this.installationWebhook = DiscordInstallationWebhook.fromEnvironment();
        this.adminAuth = new AdminAuthManager(config.dataDirectory());
        this.channels = new RelayChannelRegistry(
                config.maxBrowsers(), config.limits().maxChannelsPerServer(), metrics);
        // Shared by channels and servers, so a change on either side records the combined total
        // from totalVoiceUsers. A failed history write is only logged and never propagates into
        // the registry that fired the callback.
        Runnable voiceCountChanged = () -> {
            try {
                history.observeVoicePeak(totalVoiceUsers(), System.currentTimeMillis());
            } catch (RuntimeException failure) {
                RelayLog.warning("relay_history_write_failed", "operation", "voice_peak");
            }
        };
        channels.setVoiceCountChanged(voiceCountChanged);
        servers.setVoiceCountChanged(voiceCountChanged);
        // Records a baseline peak of zero at construction, before any socket exists.
        this.history.recordVoicePeak(0, System.currentTimeMillis());
        // Missing keys, or a missing resource, fall back to "unknown".
        Properties properties = loadProperties();
        this.version = properties.getProperty("version", "unknown");
        this.build = properties.getProperty("build", "unknown");
    }

    public static void main(String[] args) throws Exception {
        Path configPath = null;
        String action = "run";
        // --config consumes the following argument. If several actions are given, the last one
        // wins. A trailing --config with no value, or any unknown argument, falls to the usage
        // exception.
        for (int i = 0; i < args.length; i++) {
            if ("--config".equals(args[i]) && i + 1 < args.length) {
                configPath = Path.of(args[++i]);
            } else if (Set.of("--set-admin-login", "--check-config", "--help", "--version").contains(args[i])) {
                action = args[i];
            } else {
                throw new IllegalArgumentException("Usage: java -jar BedrockSimpleVoice-Relay.jar [--config path] "
                        + "[--check-config|--set-admin-login|--version|--help]");
            }
        }
        // help and version exit before any configuration is read, so they work without a config
        // file.
        if ("--help".equals(action)) {
            System.out.println("BSV standalone relay: java -jar BedrockSimpleVoice-Relay.jar [--config relay.yml] "
                    + "[--check-config|--set-admin-login|--version]");
            return;
        }
        if ("--version".equals(action)) {
            System.out.println(loadProperties().getProperty("version", "unknown"));
            return;
        }
        String envPath = System.getenv("BSV_RELAY_CONFIG");
        RelayConfig config;
        // Environment-only config is chosen only when five things hold: no --config path, no
        // non-blank BSV_RELAY_CONFIG, a mode that is unset or "managed", neither secret variable
        // set, and one of the public URL variables present. Otherwise a file is loaded from
        // --config, then BSV_RELAY_CONFIG, then relay.yml.
        if (configPath == null && (envPath == null || envPath.isBlank())
                && (System.getenv("BSV_RELAY_MODE") == null || "managed".equals(System.getenv("BSV_RELAY_MODE")))
                && System.getenv("BSV_RELAY_SECRET") == null && System.getenv("BSV_RELAY_SECRET_FILE") == null
                && (System.getenv("BSV_RELAY_PUBLIC_URL") != null || System.getenv("SVG_RELAY_PUBLIC_URL") != null)) {
            config = RelayConfig.fromEnvironment();
        } else {
            if (configPath == null) configPath = Path.of(envPath != null && !envPath.isBlank()
                    ? envPath : "relay.yml");
            config = RelayConfigFile.load(configPath, System.getenv());
        }
        RelayLog.configure(config.hosting().logLevel());
        // Applies the configured level to the SLF4J simple logger as well, lower-cased with the
        // root locale.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel",
                config.hosting().logLevel().toLowerCase(Locale.ROOT));
        if ("--check-config".equals(action)) {
            RelayLog.info("relay_config_valid");
            return;
        }
        if ("--set-admin-login".equals(action)) {
            AdminAuthManager.configureInteractively(config.dataDirectory(), System.console());
            return;
        }
        RelayApplication application = new RelayApplication(config);
        // The hook and the finally block may both call stop. The stopped flag turns the second
        // call into a no-op.
        Runtime.getRuntime().addShutdownHook(new Thread(application::stop, "bsv-relay-shutdown"));
        try {
            application.start();
            application.join();
        } finally {
            application.stop();
        }
    }

    void start() throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(config.bindAddress());
        connector.setPort(config.port());
        // The connector idle timeout of 11 minutes is longer than the 10-minute WebSocket idle
        // timeout set below.
        connector.setIdleTimeout(Duration.ofMinutes(11).toMillis());
        server.addConnector(connector);
        // Jetty waits up to 5 seconds for graceful shutdown.
        server.setStopTimeout(5_000);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        server.setHandler(context);
        // The portal receives suppliers instead of values for the draining flag and the
        // authenticated count, so it always reads current state.
        ServletHolder portal = new ServletHolder(new PortalServlet(
                config, servers, pairings, channels, metrics, ecosystemStatus, diagnostics,
                clientAddresses, adminAuth, history, installationWebhook, version, build, draining::get,
                channels::authenticatedCount));
        portal.setAsyncSupported(true);
        portal.setInitOrder(1);
        context.addServlet(portal, "/*");
        context.addServlet(new ServletHolder(new PublicDownloadServlet(
                config.dataDirectory().resolve("public-downloads"), version, clientAddresses)), "/downloads/*");

        JettyWebSocketServletContainerInitializer.configure(context, (servlet, container) -> {
            container.setIdleTimeout(Duration.ofMinutes(10));
            // Text frames are capped at 16 KiB and binary frames at 64 KiB.
            container.setMaxTextMessageSize(16 * 1024);
            container.setMaxBinaryMessageSize(64 * 1024);
            // Checks run in this order: draining, then origin, then per-address admission. Each
            // rejection sends its error and returns null, so no socket is created. An IOException
            // while sending the error is ignored.
            container.addMapping("/ws", (request, response) -> {
                if (draining.get()) {
                    try {
                        response.sendError(503, "Relay is draining active voice sessions.");
                    } catch (IOException ignored) {
                    }
                    return null;
                }
                if (!allowedBrowserOrigin(request.getOrigin())) {
                    try {
                        response.sendForbidden("Origin not allowed");
                    } catch (IOException ignored) {
                    }
                    return null;
                }
                // The client address comes from forwarding headers only as ClientAddressResolver
                // allows for the configured trusted proxy CIDRs. The same resolution is used for
                // rate limiting and admission.
                String remote = clientAddresses.resolve(request.getRemoteSocketAddress(), request::getHeader);
                // A null result means the browser admission limit for this address was reached. A
                // non-null ticket is handed to the socket.
                RelayAdmissionController.BrowserAdmission browserAdmission = admission.admitBrowser(remote);
                if (browserAdmission == null) {
                    try {
                        response.sendForbidden("Browser admission limit reached");
                    } catch (IOException ignored) {
                    }
                    return null;
                }
                return new BrowserRelaySocket(remote, servers, pairings, channels, config.publicUrl(),
                        admission, browserAdmission, config.limits(), metrics, draining::get);
            });
            // The private-relay check runs first, with the server ID as identity and a binding
            // derived from the bearer token. Registry authentication runs only if that check
            // passes.
            container.addMapping("/relay/server", (request, response) -> {
                String serverId = request.getHeader("X-SVG-Server-ID");
                String token = bearer(request.getHeader("Authorization"));
                String remote = clientAddresses.resolve(request.getRemoteSocketAddress(), request::getHeader);
                if (!allowUpgrade("/relay/server", serverId, RelayHandshakeAuth.credentialBinding(token),
                        null, remote, request::getHeader)) {
                    try { response.sendForbidden("Private relay authentication failed"); }
                    catch (IOException ignored) {}
                    return null;
                }
                RelayServerRegistry.AuthResult authentication = servers.authenticate(
                        serverId, token, remote, registrationNetwork(request::getHeader));
                if (!authentication.accepted()) {
                    try { response.sendForbidden("Server authentication failed"); }
                    catch (IOException ignored) {}
                    return null;
                }
                RelayControlSocket control = new RelayControlSocket(
                        serverId, servers, pairings, channels, authentication,
                        config.limits(), metrics, networks, version, build, history);
                // The hosting topic is taken from the request headers, together with the
                // configured control timeout.
                control.configureHosting(config.hosting().topic(request::getHeader),
                        config.hosting().controlTimeout());
                return control;
            });
            // The network topic header serves as identity, binding and topic. It must then pass
            // format validation and be a topic the network registry already knows.
            container.addMapping("/relay/network", (request, response) -> {
                String topic = request.getHeader("X-BSV-Network-Topic");
                String remote = clientAddresses.resolve(request.getRemoteSocketAddress(), request::getHeader);
                if (!allowUpgrade("/relay/network", topic, topic, topic, remote, request::getHeader)) {
                    try { response.sendForbidden("Private relay authentication failed"); }
                    catch (IOException ignored) {}
                    return null;
                }
                if (!RelayNetworkRegistry.validTopic(topic) || !networks.knownTopic(topic)) {
                    try {
                        response.sendForbidden("Relay network authentication failed");
                    } catch (IOException ignored) {
                    }
                    return null;
                }
                // admitNetwork returns a release callback, or null when the limit is reached. The
                // callback is handed to the socket so the slot can be given back.
                Runnable release = admission.admitNetwork(remote);
                if (release == null) {
                    try {
                        response.sendForbidden("Network admission limit reached");
                    } catch (IOException ignored) {
                    }
                    return null;
                }
                return new NetworkStatusSocket(topic, networks, metrics, config.limits(), release);
            });
            container.addMapping("/relay/channel", (request, response) -> {
                String serverId = request.getHeader("X-SVG-Server-ID");
                String token = bearer(request.getHeader("Authorization"));
                // A missing or malformed channel header yields null. The binding still
                // concatenates it, so the token "abc" gives "abc:null", but the request is refused
                // at the claim step below.
                UUID channelId = parseUuid(request.getHeader("X-SVG-Channel-ID"));
                String remote = clientAddresses.resolve(request.getRemoteSocketAddress(), request::getHeader);
                if (!allowUpgrade("/relay/channel", serverId, RelayHandshakeAuth.credentialBinding(
                        token + ":" + channelId), null, remote, request::getHeader)) {
                    try {
                        response.sendForbidden("Private relay authentication failed");
                    } catch (IOException ignored) {
                    }
                    return null;
                }
                RelayServerRegistry.AuthResult authentication = servers.authenticate(
                        serverId, token, remote, registrationNetwork(request::getHeader));
                if (!authentication.accepted()) {
                    try {
                        response.sendForbidden("Channel authentication failed");
                    } catch (IOException ignored) {
                    }
                    return null;
                }
                // claim ties the channel to this server ID. A null result, or a missing channel
                // ID, rejects the upgrade even after registry authentication has succeeded.
                RelayChannel channel = channelId == null ? null : channels.claim(channelId, serverId);
                if (channel == null) {
                    try {
                        response.sendForbidden("Channel authentication failed");
                    } catch (IOException ignored) {
                    }
                    return null;
                }
                return new RelayServerChannelSocket(
                        channel, servers, config.publicUrl(), config.limits(), metrics);
            });
        });

        server.start();
        // Enforces a floor of 100 ms. A configured 20 ms or zero interval becomes 100 ms, which
        // keeps the fixed-rate tasks from spinning.
        long heartbeatMillis = Math.max(100, controlHeartbeatInterval.toMillis());
        maintenance.scheduleAtFixedRate(servers::sendHeartbeats,
                heartbeatMillis, heartbeatMillis, TimeUnit.MILLISECONDS);
        // Every 5 seconds, pending channels older than 20 seconds are expired.
        maintenance.scheduleAtFixedRate(() -> channels.expirePending(Duration.ofSeconds(20)),
                5, 5, TimeUnit.SECONDS);
        maintenance.scheduleAtFixedRate(() -> {
            networks.removeExpired(Instant.now());
            networks.sendPings();
        }, heartbeatMillis, heartbeatMillis, TimeUnit.MILLISECONDS);
        // Fixed delay: each flush starts 5 seconds after the previous one finishes.
        maintenance.scheduleWithFixedDelay(() -> {
            try { history.flushPending(); }
            catch (RuntimeException failure) {
                RelayLog.warning("relay_history_write_failed", "operation", "coalesced_observations");
            }
        }, 5, 5, TimeUnit.SECONDS);
        // The first cleanup runs after one hour, then every 24 hours. Its asynchronous result is
        // logged only when at least one registration was removed.
        maintenance.scheduleAtFixedRate(() -> servers.cleanupInactive().thenAccept(removed -> {
            if (removed > 0) RelayLog.info("inactive_registrations_removed", "count", removed);
        }), 1, 24, TimeUnit.HOURS);
        // Write failures are caught so the task stays scheduled, because ScheduledExecutorService
        // cancels future runs of a periodic task that throws.
        maintenance.scheduleAtFixedRate(() -> {
            long now = System.currentTimeMillis();
            try {
                history.recordActiveServers(servers.adminSnapshot(), now);
                history.recordVoicePeak(totalVoiceUsers(), now);
            } catch (RuntimeException failure) {
                RelayLog.warning("relay_history_write_failed", "operation", "daily_snapshot");
            }
        }, 1, 1, TimeUnit.MINUTES);
        maintenance.scheduleAtFixedRate(history::cleanup, 1, 1, TimeUnit.DAYS);
        // Records one snapshot immediately, so history does not wait for the first one-minute
        // tick.
        long historyStartTime = System.currentTimeMillis();
        history.recordActiveServers(servers.adminSnapshot(), historyStartTime);
        history.recordVoicePeak(totalVoiceUsers(), historyStartTime);
        maintenance.scheduleAtFixedRate(ecosystemStatus::cleanup, 5, 60, TimeUnit.MINUTES);
        maintenance.scheduleAtFixedRate(diagnostics::cleanup, 5, 60, TimeUnit.MINUTES);
        if (adminAuth.accountConfigured()) {
            RelayLog.info("private_admin_login_ready");
        } else {
            RelayLog.warning("private_admin_login_not_configured", "setup_option", "--set-admin-login");
        }
        RelayLog.info("relay_started",
                "product", "BSV",
                "bind", config.bindAddress(),
                "port", connector.getLocalPort(),
                "public_url", config.publicUrl(),
                "auto_register", config.autoRegister());
    }

    /**
     * Blocks the calling thread until the Jetty server has stopped.
     */
    private void join() throws InterruptedException {
        server.join();
    }

    /**
     * When no private networks are configured, every upgrade passes. Otherwise the per-address
     * rate limit is checked first, and because && short-circuits, a limited request never reaches
     * credential checking. Either kind of refusal counts as one auth failure.
     */
    private boolean allowUpgrade(String resource, String identity, String binding, String topic,
                                 String remote, Function<String, String> headers) {
        if (config.hosting().networks().isEmpty()) return true;
        boolean allowed = upgradeAttempts.allow(remote)
                && config.hosting().authenticate(resource, identity, binding, topic, headers, upgradeReplay);
        if (!allowed) metrics.authFailure();
        return allowed;
    }

    /**
     * Returns the empty string when no private networks are configured. Otherwise it returns the
     * header value as sent, which may be null.
     */
    private String registrationNetwork(Function<String, String> headers) {
        return config.hosting().networks().isEmpty() ? "" : headers.apply("X-BSV-Relay-Network");
    }

    /**
     * Steps run in this order: drain, warn about sessions about to drop, stop maintenance, close
     * channels with code 1001, stop Jetty. The finally block closes the stores even if server.stop
     * throws.
     */
    void stop() {
        if (!stopped.compareAndSet(false, true)) return;
        beginDrain();
        int activeVoiceUsers = channels.authenticatedCount();
        if (activeVoiceUsers > 0) {
            RelayLog.warning("relay_restart_closing_sessions",
                    "active_voice_users", activeVoiceUsers,
                    "action", "disconnecting_for_restart");
        }
        // shutdownNow interrupts any running task and discards queued ones, so no heartbeat or
        // history write runs during teardown.
        maintenance.shutdownNow();
        channels.closeAll(1001, "Relay shutting down");
        try {
            server.stop();
        } catch (Exception e) {
            RelayLog.error("relay_shutdown_failed", "reason", e.getClass().getSimpleName());
        } finally {
            installationWebhook.close();
            ecosystemStatus.close();
            diagnostics.close();
            history.close();
            adminAuth.close();
            servers.close();
        }
    }

    boolean isDraining() {
        return draining.get();
    }

    /**
     * A one-way switch. Nothing shown here clears it.
     */
    void beginDrain() {
        draining.set(true);
    }

    /**
     * Counts authenticated channels only. Native Java voice users are added in totalVoiceUsers.
     */
    int activeVoiceUsers() {
        return channels.authenticatedCount();
    }

    /**
     * Returns the operations JSON from the shared metrics object.
     */
    JSONObject browserAdmissionSnapshot() {
        return metrics.operations();
    }

    /**
     * Browser channel users plus native Java voice users. This is the figure recorded as the voice
     * peak.
     */
    int totalVoiceUsers() {
        return activeVoiceUsers() + servers.nativeJavaVoiceUsers();
    }

    /**
     * Returns -1 before start, because the connector is only added there.
     */
    int localPort() {
        if (server.getConnectors().length == 0) return -1;
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * A null or blank origin is refused. A parse failure, or a URI without a scheme or host,
     * throws a RuntimeException that is caught as a refusal. Ports are normalized, so an explicit
     * :443 on an https public URL matches an https origin that omits the port.
     */
    private boolean allowedBrowserOrigin(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            URI expected = URI.create(config.publicUrl());
            URI actual = URI.create(value);
            return expected.getScheme().equalsIgnoreCase(actual.getScheme())
                    && expected.getHost().equalsIgnoreCase(actual.getHost())
                    && normalizedPort(expected) == normalizedPort(actual);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Supplies the default port when the URI has none: 443 for https and 80 for every other
     * scheme.
     */
    private static int normalizedPort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * The "Bearer " prefix is matched case-sensitively, and the remainder is trimmed, so "Bearer
     * abc " gives "abc". A missing header or any other scheme gives the empty string.
     */
    private static String bearer(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : "";
    }

    /**
     * Returns null for null or malformed input, because UUID.fromString throws a RuntimeException
     * in both cases.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reads /relay.properties from the classpath. If the resource is absent, an empty Properties
     * object is returned and callers use their defaults.
     */
    private static Properties loadProperties() throws IOException {
        Properties properties = new Properties();
        try (InputStream input = RelayApplication.class.getResourceAsStream("/relay.properties")) {
            if (input != null) properties.load(input);
        }
        return properties;
    }
}
