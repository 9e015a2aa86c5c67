/*
 * Serves one game server's control WebSocket to the relay and ties that server's traffic into the
 * relay's registries. On open it sets the idle timeout and frame size limit, wraps the session in
 * a bounded sender, and attaches itself to the server registry under its server id. Each incoming
 * text frame passes an ingress limiter, is parsed as JSON and is dispatched on its "type";
 * presence, pairing and network packets are refused until a matching hello has been handled.
 * Outgoing packets all go through send, which checks the session and records metrics. On close,
 * the server's pairings, channels and network attachments are cleared only if the registry detach
 * succeeds for this instance.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.exceptions.MessageTooLargeException;
import org.json.JSONObject;

import xyz.garririo.bedrocksimplevoice.common.util.WebSocketIngressLimiter;

/**
 * Jetty annotated endpoint; each instance holds the state of a single control session.
 */
@WebSocket
public final class RelayControlSocket {

    /**
     * Decoded icon cap of 1 MiB; base64 of that many bytes is about 1,398,104 characters, which
     * fits under both the 1,500,000 character check in decodeIcon and the 1.5 MiB frame limit
     * below.
     */
    private static final int MAX_ICON_BYTES = 1_048_576;
    /**
     * Visible within the package; applied as the session's text frame limit and reported when a
     * 1009 close is logged.
     */
    static final int MAX_CONTROL_TEXT_BYTES = 1_572_864;

    private final String serverId;
    private final RelayServerRegistry servers;
    private final PairingRouteRegistry pairings;
    private final RelayChannelRegistry channels;
    private final RelayServerRegistry.AuthResult authentication;
    private final RelayLimits limits;
    private final RelayMetrics metrics;
    private final RelayNetworkRegistry networkRegistry;
    private final RelayHistoryStore history;
    private final String relayVersion;
    private final String relayBuild;
    /**
     * One limiter per connection; each frame's UTF-8 byte length is charged against it before any
     * parsing.
     */
    private final WebSocketIngressLimiter ingressLimiter = new WebSocketIngressLimiter(120, 512 * 1024L, 3 * 1024 * 1024L);

    /**
     * Volatile so a write made in one callback is visible to any thread that later reads these
     * fields.
     */
    private volatile Session session;
    private volatile BoundedWebSocketSender sender;
    private volatile boolean helloReceived;
    /**
     * Set by sendHeartbeat and read when the matching pong arrives to compute latency.
     */
    private volatile long lastPingTime;
    /**
     * Stays empty until a heartbeat is accepted; it gates network_message topics and is detached
     * on close.
     */
    private volatile String networkTopic = "";
    /**
     * Empty means any topic that passes validTopic may be used.
     */
    private String permittedTopic = "";
    /**
     * Applied in onConnect, so a later change does not affect an already open session.
     */
    private Duration controlTimeout = Duration.ofSeconds(45L);

    /**
     * These two fields are not volatile and are only read in onConnect and handleNetworkHeartbeat,
     * so this must run before the connection opens.
     */
    void configureHosting(String permittedTopic, Duration timeout) {
        this.permittedTopic = permittedTopic;
        this.controlTimeout = timeout;
    }

    RelayControlSocket(
            String serverId,
            RelayServerRegistry servers,
            PairingRouteRegistry pairings,
            RelayChannelRegistry channels,
            RelayServerRegistry.AuthResult authentication,
            RelayLimits limits,
            RelayMetrics metrics,
            RelayNetworkRegistry networkRegistry
    ) {
        // Version and build default to "unknown".
        this(serverId, servers, pairings, channels, authentication, limits, metrics, networkRegistry, "unknown", "unknown");
    }

    RelayControlSocket(
            String serverId,
            RelayServerRegistry servers,
            PairingRouteRegistry pairings,
            RelayChannelRegistry channels,
            RelayServerRegistry.AuthResult authentication,
            RelayLimits limits,
            RelayMetrics metrics,
            RelayNetworkRegistry networkRegistry,
            String relayVersion,
            String relayBuild
    ) {
        // A null history store means history writes in handleHello are skipped.
        this(serverId, servers, pairings, channels, authentication, limits, metrics, networkRegistry, relayVersion, relayBuild, null);
    }

    RelayControlSocket(
            String serverId,
            RelayServerRegistry servers,
            PairingRouteRegistry pairings,
            RelayChannelRegistry channels,
            RelayServerRegistry.AuthResult authentication,
            RelayLimits limits,
            RelayMetrics metrics,
            RelayNetworkRegistry networkRegistry,
            String relayVersion,
            String relayBuild,
            RelayHistoryStore history
    ) {
        this.serverId = serverId;
        this.servers = servers;
        this.pairings = pairings;
        this.channels = channels;
        this.authentication = authentication;
        this.limits = limits;
        this.metrics = metrics;
        this.networkRegistry = networkRegistry;
        this.history = history;
        // Null version and build become "unknown", so the welcome packet always carries strings.
        this.relayVersion = relayVersion == null ? "unknown" : relayVersion;
        this.relayBuild = relayBuild == null ? "unknown" : relayBuild;
    }

    @OnWebSocketOpen
    public void onConnect(Session session) {
        this.session = session;
        // Jetty closes the session if no traffic arrives within this window.
        session.setIdleTimeout(controlTimeout);
        // A larger frame surfaces as MessageTooLargeException in onError, which closes with 1009.
        session.setMaxTextMessageSize(MAX_CONTROL_TEXT_BYTES);
        // The sender is built before attach, so the instance can already send once it is reachable
        // through the registry.
        sender = new BoundedWebSocketSender(session, limits, metrics, this::close);
        servers.attach(serverId, this);
    }

    @OnWebSocketMessage
    public void onText(String message) {
        // A null frame or a refused limiter charge counts as a rejected connection and closes with
        // policy code 1008; the charge is in UTF-8 bytes, so a two-byte character such as "é"
        // counts as 2.
        if (message == null
                || !ingressLimiter.tryAcquire(message.getBytes(StandardCharsets.UTF_8).length)) {
            metrics.rejectedConnection();
            close(1008, "Control ingress rate limit exceeded");
            return;
        }
        // Every admitted frame is reported before parsing, including frames that later fail.
        servers.observedControl(serverId, this);
        metrics.receivedPayload(serverId, message.getBytes(StandardCharsets.UTF_8).length);
        try {
            JSONObject packet = new JSONObject(message);
            // A missing "type" becomes "", which falls to the default error reply.
            switch (packet.optString("type", "")) {
                case "hello" -> handleHello(packet);
                case "presence" -> handlePresence(packet);
                case "register_pairing" -> handlePairing(packet);
                case "network_heartbeat" -> handleNetworkHeartbeat(packet);
                case "network_message" -> handleNetworkMessage(packet);
                // Clamped at zero so a backward clock step cannot record a negative latency.
                case "pong" -> metrics.relayLatency(Math.max(0L, System.currentTimeMillis() - lastPingTime));
                default -> send(new JSONObject().put("type", "error").put("code", "INVALID_CONTROL_PACKET"));
            }
        } catch (RuntimeException exception) {
            send(new JSONObject().put("type", "error").put("code", "INVALID_CONTROL_PACKET"));
        }
    }

    @OnWebSocketClose
    public void onClose(int code, String reason) {
        // Size-limit closes are logged together with the configured limit.
        if (code == 1009) {
            RelayLog.warning("relay_control_message_size_closed",
                    "server_id", serverId, "close_status", code,
                    "max_text_bytes", MAX_CONTROL_TEXT_BYTES);
        }
        // The sender is closed before the registry cleanup below.
        var currentSender = sender;
        if (currentSender != null) {
            currentSender.close();
        }
        // Cleanup depends on detach returning true for this instance; otherwise the server's
        // pairings, channels and network state are left as they are.
        if (servers.detach(serverId, this)) {
            pairings.removeServer(serverId);
            channels.closeServer(serverId);
            // networkTopic may still be empty if no heartbeat was ever accepted.
            networkRegistry.detachBackend(networkTopic, this);
            networkRegistry.detachServer(serverId);
        }
    }

    @OnWebSocketError
    public void onError(Throwable error) {
        // Oversized frames close with 1009; every other error closes with 1011.
        if (error instanceof MessageTooLargeException) {
            close(1009, "Control message size limit exceeded");
            return;
        }
        close(1011, "Control connection error");
    }

    /**
     * Returns false before hello or once closed, otherwise the result of send, so a refusal by the
     * bounded sender also yields false.
     */
    boolean openChannel(UUID channelId, String remoteKey) {
        if (!helloReceived || !isOpen()) {
            return false;
        }
        return send(new JSONObject()
                .put("type", "open_channel")
                .put("channelId", channelId.toString())
                .put("remoteKey", remoteKey));
    }

    boolean isOpen() {
        Session current = session;
        // Reads the field once so the null check and isOpen apply to the same session.
        return current != null && current.isOpen();
    }

    String serverId() {
        return serverId;
    }

    void sendNetworkMessage(byte[] packet) {
        // Packets under 64 or over 16,384 bytes, or sent before hello, are dropped silently;
        // 16,384 bytes encode to 21,846 unpadded URL-safe characters.
        if (packet == null || packet.length < 64 || packet.length > 16_384 || !helloReceived) {
            return;
        }
        send(new JSONObject()
                .put("type", "network_message")
                .put("packet", Base64.getUrlEncoder().withoutPadding().encodeToString(packet)));
    }

    void sendHeartbeat() {
        if (!helloReceived) {
            return;
        }
        // Stored before sending so the pong handler measures from this moment.
        lastPingTime = System.currentTimeMillis();
        send(new JSONObject().put("type", "ping").put("time", lastPingTime));
    }

    void close(int code, String reason) {
        Session current = session;
        if (current != null && current.isOpen()) {
            // The reason is cut to 100 characters and null becomes ""; the close is
            // fire-and-forget through Callback.NOOP.
            current.close(code, reason == null ? "" : reason.substring(0, Math.min(100, reason.length())), Callback.NOOP);
        }
    }

    private void handleHello(JSONObject packet) {
        // The hello must name the server id this connection was created for, or it closes with
        // 4003.
        if (!serverId.equals(packet.optString("serverId", ""))) {
            close(4003, "Server identity mismatch");
            return;
        }
        // A missing, malformed or non-PNG icon becomes an empty array.
        var icon = decodeIcon(packet.optString("serverIcon", ""));
        var metadata = new ServerMetadata(
                sanitize(packet.optString("serverName", "Minecraft Server"), 80),
                sanitize(packet.optString("pluginVersion", "unknown"), 32),
                sanitize(packet.optString("buildId", "unknown"), 64),
                Math.clamp(packet.optInt("pairingCodeLength", 8), 4, 9),
                icon,
                optionalUuid(packet.optString("installationId", ""))
        );
        servers.updateMetadata(serverId, metadata);
        // History is optional, and write failures are only logged, so the hello still completes.
        if (history != null) {
            try {
                history.observeServerActive(serverId, servers.registeredAt(serverId), System.currentTimeMillis());
            } catch (RuntimeException failure) {
                RelayLog.warning("relay_history_write_failed", "operation", "server_activity");
            }
        }
        // Set after metadata is stored and before the welcome is sent; a repeated hello updates
        // metadata again and resends the welcome.
        helloReceived = true;
        var welcome = new JSONObject()
                .put("type", "welcome")
                .put("serverId", serverId)
                .put("registered", true)
                .put("relayVersion", relayVersion)
                .put("relayBuild", relayBuild)
                .put("newRegistration", authentication.newlyRegistered());
        // The claim code is included only when non-blank.
        if (!authentication.claimCode().isBlank()) {
            welcome.put("claimCode", authentication.claimCode());
        }
        send(welcome);
    }

    private void handlePairing(JSONObject packet) {
        // Unlike the other handlers, a pairing attempt before hello closes the connection.
        if (!helloReceived) {
            close(4003, "Hello required");
            return;
        }
        String code = packet.optString("code", "");
        // The registry decides acceptance; an accepted code gets no reply, and a rejected one is
        // told it may retry.
        boolean accepted = pairings.register(code, serverId, packet.optLong("expiresAt", 0L));
        if (!accepted) {
            send(new JSONObject().put("type", "pairing_rejected").put("retry", true));
        }
    }

    private void handlePresence(JSONObject packet) {
        if (!helloReceived) {
            throw new IllegalArgumentException("hello_required");
        }
        int onlinePlayers = packet.optInt("onlinePlayers", -1);
        int nativeJavaVoiceUsers = packet.optInt("nativeJavaVoiceUsers", -1);
        // With 10 players online, 11 native users is rejected, as are 100,001 players or a missing
        // field (read as -1).
        if (onlinePlayers < 0 || onlinePlayers > 100_000 || nativeJavaVoiceUsers < 0 || nativeJavaVoiceUsers > onlinePlayers) {
            throw new IllegalArgumentException("invalid_presence");
        }
        servers.updatePresence(serverId, this, onlinePlayers, nativeJavaVoiceUsers);
    }

    private void handleNetworkHeartbeat(JSONObject packet) {
        if (!helloReceived) {
            throw new IllegalArgumentException("hello_required");
        }
        String topic = packet.optString("topic", "");
        String backendId = packet.optString("backendId", "");
        String encoded = packet.optString("packet", "");
        // The encoded length is capped before decoding; 24,576 characters decode to at most 18,432
        // bytes.
        if (encoded.length() > 24_576) {
            throw new IllegalArgumentException("network_packet_too_large");
        }
        byte[] signedPacket;
        try {
            signedPacket = Base64.getUrlDecoder().decode(encoded);
        } catch (IllegalArgumentException invalidBase64) {
            throw new IllegalArgumentException("invalid_network_packet", invalidBase64);
        }
        // A hosting restriction, the topic format and backend attachment are all checked before
        // any state changes; a rejection leaves networkTopic untouched.
        if ((!permittedTopic.isEmpty() && !permittedTopic.equals(topic))
                || !RelayNetworkRegistry.validTopic(topic)
                || !networkRegistry.attachBackend(topic, this)) {
            send(new JSONObject().put("type", "network_heartbeat_rejected"));
            return;
        }
        // The new topic is attached before the old one is detached, and a heartbeat on the same
        // topic detaches nothing.
        String previousTopic = networkTopic;
        networkTopic = topic;
        if (!previousTopic.isBlank() && !previousTopic.equals(topic)) {
            networkRegistry.detachBackend(previousTopic, this);
        }
        // A failed publish is reported but does not undo the topic attachment.
        if (!networkRegistry.publish(serverId, topic, backendId, signedPacket, Instant.now())) {
            send(new JSONObject().put("type", "network_heartbeat_rejected"));
        }
    }

    private void handleNetworkMessage(JSONObject packet) {
        if (!helloReceived) {
            throw new IllegalArgumentException("hello_required");
        }
        String topic = packet.optString("topic", "");
        String encoded = packet.optString("packet", "");
        // Messages are accepted only for the topic of the last accepted heartbeat.
        if (networkTopic.isBlank() || !networkTopic.equals(topic) || encoded.length() > 24_576) {
            throw new IllegalArgumentException("invalid_network_message");
        }
        byte[] message;
        try {
            message = Base64.getUrlDecoder().decode(encoded);
        } catch (IllegalArgumentException invalidBase64) {
            throw new IllegalArgumentException("invalid_network_message", invalidBase64);
        }
        if (!networkRegistry.publishBackendMessage(topic, message)) {
            send(new JSONObject().put("type", "network_message_rejected"));
        }
    }

    /**
     * Returns false when the session is closed or the sender is missing or refuses; bytes are
     * counted only after a successful send.
     */
    private boolean send(JSONObject packet) {
        Session current = session;
        if (current == null || !current.isOpen()) {
            return false;
        }
        var currentSender = sender;
        String message = packet.toString();
        boolean sent = currentSender != null && currentSender.sendText(message);
        if (sent) {
            metrics.sentPayload(serverId, message.getBytes(StandardCharsets.UTF_8).length);
        }
        return sent;
    }

    private static byte[] decodeIcon(String encoded) {
        // Standard, not URL-safe, base64 is expected here; blank or over-long input skips
        // decoding.
        if (encoded == null || encoded.isBlank() || encoded.length() > 1_500_000) {
            return new byte[0];
        }
        try {
            byte[] icon = Base64.getDecoder().decode(encoded);
            // Requires 8 to MAX_ICON_BYTES bytes beginning with the PNG signature bytes 0x89 'P'
            // 'N' 'G'.
            if (icon.length >= 8 && icon.length <= MAX_ICON_BYTES
                    && (icon[0] & 0xFF) == 0x89 && icon[1] == 'P' && icon[2] == 'N' && icon[3] == 'G') {
                return icon;
            }
        } catch (IllegalArgumentException ignored) {
            // Icon is optional; malformed content is treated as no icon.
        }
        return new byte[0];
    }

    /**
     * A valid UUID comes back in canonical form, so uppercase input becomes lowercase; blank or
     * invalid input becomes "".
     */
    private static String optionalUuid(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        try {
            return UUID.fromString(value).toString();
        } catch (IllegalArgumentException invalid) {
            return "";
        }
    }

    private static String sanitize(String value, int maxLength) {
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }
}
