/*
 * Handles one browser WebSocket connection to the relay. While no channel exists, each text
 * message goes to routeJoin, which checks admission, draining, client protocol and sign-in mode,
 * finds an online game server and creates a RelayChannel for it; after that, text and binary
 * frames are forwarded to the server once the channel reports ready. Outbound traffic goes through
 * sendText and sendBinary, which send nothing until onConnect has stored the session and created
 * the BoundedWebSocketSender. sendText also watches outgoing control packets: auth_success marks
 * the admission authenticated and consumes any pending pairing code, and a fatal error marks it
 * failed. The close and error handlers release the sender, the admission and the channel.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.json.JSONObject;

import xyz.garririo.bedrocksimplevoice.common.util.WebSocketIngressLimiter;

@WebSocket
public final class BrowserRelaySocket {
    private final String remoteKey;
    private final RelayServerRegistry servers;
    private final PairingRouteRegistry pairings;
    private final RelayChannelRegistry channels;
    private final String publicUrl;
    private final RelayAdmissionController admissionController;
    private final RelayAdmissionController.BrowserAdmission admission;
    private final RelayLimits limits;
    private final RelayMetrics metrics;
    private final BooleanSupplier draining;
    /**
     * One limiter is shared by text and binary frames, so both count against the same
     * per-connection budget; going over it closes the socket with 1008.
     */
    private final WebSocketIngressLimiter ingressLimiter =
            new WebSocketIngressLimiter(120, 512L * 1024L);
    /**
     * Volatile so values written in the WebSocket callbacks are visible to whichever thread later
     * calls sendText, sendBinary or close.
     */
    private volatile Session session;
    private volatile BoundedWebSocketSender sender;
    private volatile RelayChannel channel;
    /**
     * Together with pendingPairingServerId, set only by a pairing-code join and cleared once an
     * outgoing auth_success has consumed the code, so a code is spent only after authentication
     * succeeds.
     */
    private volatile String pendingPairingCode;
    private volatile String pendingPairingServerId;

    BrowserRelaySocket(String remoteKey, RelayServerRegistry servers,
                       PairingRouteRegistry pairings, RelayChannelRegistry channels,
                       String publicUrl, RelayAdmissionController admissionController,
                       RelayAdmissionController.BrowserAdmission admission,
                       RelayLimits limits, RelayMetrics metrics,
                       BooleanSupplier draining) {
        this.remoteKey = remoteKey;
        this.servers = servers;
        this.pairings = pairings;
        this.channels = channels;
        this.publicUrl = publicUrl;
        this.admissionController = admissionController;
        this.admission = admission;
        this.limits = limits;
        this.metrics = metrics;
        this.draining = draining;
    }

    @OnWebSocketOpen
    public void onConnect(Session session) {
        this.session = session;
        session.setIdleTimeout(Duration.ofMinutes(10));
        this.sender = new BoundedWebSocketSender(session, limits, metrics,
                this::close);
    }

    @OnWebSocketMessage
    public void onText(String message) {
        // The limit is charged in UTF-8 bytes, not characters; a null message is rejected the same
        // way as an over-budget one.
        if (message == null || !ingressLimiter.tryAcquire(
                message.getBytes(StandardCharsets.UTF_8).length)) {
            metrics.rejectedConnection();
            close(1008, "WebSocket ingress rate limit exceeded");
            return;
        }
        // Read the field once so the checks and the forwarding all use the same channel.
        RelayChannel current = channel;
        int payloadBytes = message.getBytes(StandardCharsets.UTF_8).length;
        // Before a channel exists the bytes are recorded with no server; routeJoin later
        // attributes the join's bytes to the chosen server.
        metrics.receivedPayload(current == null ? null : current.serverId(), payloadBytes);
        // Once a channel exists, text is never parsed as a join again; messages that arrive before
        // the channel is ready are dropped.
        if (current != null) {
            if (current.ready()) {
                current.toServer(message);
            }
            return;
        }
        routeJoin(message, payloadBytes);
    }

    /**
     * The callback is completed once on every path: succeed after normal handling, or fail when an
     * exception escapes before succeed. Binary frames are never a join, so frames without a ready
     * channel are acknowledged and discarded.
     */
    @OnWebSocketMessage
    public void onBinary(ByteBuffer payload, Callback callback) {
        RelayChannel current = channel;
        try {
            int length = payload.remaining();
            if (!ingressLimiter.tryAcquire(length)) {
                metrics.droppedAudio();
                callback.succeed();
                // Wrapped so a failing close cannot reach the outer catch and fail a callback that
                // has already succeeded.
                try {
                    close(1008, "Audio ingress rate limit exceeded");
                } catch (RuntimeException ignored) {
                    // The callback already succeeded; a failed close must not fail it again.
                }
                return;
            }
            metrics.receivedPayload(current == null ? null : current.serverId(), length);
            if (current != null && current.ready()) {
                current.toServer(payload);
            }
            callback.succeed();
        } catch (RuntimeException error) {
            callback.fail(error);
            // Rethrown after failing the callback so the WebSocket framework also sees the error.
            throw error;
        }
    }

    @OnWebSocketClose
    public void onClose(int code, String reason) {
        BoundedWebSocketSender currentSender = sender;
        if (currentSender != null) {
            currentSender.close();
        }
        admission.close();
        RelayChannel current = channel;
        if (current != null) {
            current.close(code, reason);
        }
    }

    @OnWebSocketError
    public void onError(Throwable ignored) {
        admission.close();
        BoundedWebSocketSender currentSender = sender;
        if (currentSender != null) {
            currentSender.close();
        }
        RelayChannel current = channel;
        if (current != null) {
            current.close(1011, "Browser connection error");
        }
        close(1011, "Browser connection error");
    }

    void sendText(String message) {
        // Authentication and pairing state change before the send and whether or not delivery
        // happens, so an auth_success still authenticates and consumes the pairing code when the
        // socket is already closed or the sender refuses it.
        updateAuthenticationState(message);
        completePairingAfterAuthentication(message);
        Session current = session;
        BoundedWebSocketSender currentSender = sender;
        if (current != null && current.isOpen() && currentSender != null
                && currentSender.sendText(message)) {
            // Counted only when the sender accepted the message; before a join has created a
            // channel the bytes go to no server.
            metrics.sentPayload(channel == null ? null : channel.serverId(),
                    message.getBytes(StandardCharsets.UTF_8).length);
        }
    }

    void sendBinary(ByteBuffer payload) {
        Session current = session;
        if (current != null && current.isOpen()) {
            BoundedWebSocketSender currentSender = sender;
            // Size is read before the buffer is handed to the sender, so the metric records the
            // size as given even if sending moves the buffer's position.
            int payloadBytes = payload.remaining();
            if (currentSender != null && currentSender.sendBinary(payload)) {
                metrics.sentPayload(channel == null ? null : channel.serverId(), payloadBytes);
            }
        }
    }

    /**
     * Does nothing unless the session is open, so the repeated calls from onError, fail and the
     * rate limits do not close twice; the reason is cut to 100 characters.
     */
    void close(int code, String reason) {
        Session current = session;
        if (current != null && current.isOpen()) {
            current.close(code, safeReason(reason), Callback.NOOP);
        }
    }

    /**
     * Checks run in a fixed order: admission, draining, JSON shape, auth object, client protocol,
     * server resolution, online server, channel capacity, pending authentication, then opening on
     * the server. Most rejections go through fail, which ends the connection with 4004.
     */
    private void routeJoin(String message, int inboundPayloadBytes) {
        if (!admission.beginRouting()) {
            fail("AUTH_MODE_REQUIRED", "Send a join request before other messages.");
            return;
        }
        // Refuses new joins while the relay is draining, before the message is even parsed.
        if (draining.getAsBoolean()) {
            fail("RELAY_MAINTENANCE", "The voice relay is restarting. Please reconnect in a moment.");
            return;
        }
        try {
            JSONObject join = new JSONObject(message);
            if (!"join".equals(join.optString("type"))) {
                fail("AUTH_MODE_REQUIRED", "Send a join request before other messages.");
                return;
            }
            JSONObject auth = join.optJSONObject("auth");
            if (auth == null) {
                fail("AUTH_MODE_REQUIRED", "Choose a supported sign-in method.");
                return;
            }
            JSONObject relay = join.optJSONObject("relay");
            String hintedServer = relay == null ? "" : relay.optString("serverId", "");
            String mode = auth.optString("mode", "");
            JSONObject clientType = join.optJSONObject("clientType");
            // The version check applies only when relayProtocol is 1, and a missing
            // protocolVersion counts as 1; for example relayProtocol 1 with protocolVersion 2 gets
            // CLIENT_OUTDATED, while a missing clientType passes.
            if (clientType != null && clientType.optInt("relayProtocol", 0) == 1
                    && clientType.optInt("protocolVersion", 1) != 1) {
                fail("CLIENT_OUTDATED", "The browser relay protocol is not supported.");
                return;
            }
            // Pairing codes are resolved through the pairing registry with the hinted server;
            // token, handoff and password modes use the hint directly, with a blank hint giving
            // null. Unknown modes also give null and end as RELAY_SERVER_OFFLINE.
            String serverId = switch (mode) {
                case "pairing-code" -> {
                    // The attempt limit is keyed by remoteKey and checked before the code is
                    // looked up.
                    if (!admissionController.allowPairingAttempt(remoteKey)) {
                        fail("PAIRING_RATE_LIMITED", "Too many pairing attempts. Please wait and try again.");
                        yield null;
                    }
                    String code = auth.optString("code", "");
                    String resolvedServer = pairings.resolve(code, hintedServer);
                    if (resolvedServer == null) {
                        fail("PAIRING_CODE_UNAVAILABLE", "The pairing code is invalid or expired. Create a new code with /voice.");
                        yield null;
                    }
                    // The code is only remembered here; completePairingAfterAuthentication
                    // consumes it once auth_success is sent.
                    pendingPairingCode = code;
                    pendingPairingServerId = resolvedServer;
                    yield resolvedServer;
                }
                case "session-token", "network-handoff", "legacy-password" ->
                        hintedServer.isBlank() ? null : hintedServer;
                default -> null;
            };
            // In pairing mode a null pending code means fail has already sent an error and closed,
            // so stop here rather than send a second error.
            if (mode.equals("pairing-code") && pendingPairingCode == null) {
                return;
            }
            RelayControlSocket server = serverId == null ? null : servers.online(serverId);
            if (server == null) {
                fail("RELAY_SERVER_OFFLINE",
                        mode.equals("pairing-code")
                                ? "The game server is temporarily offline. The pairing code remains valid while it has not expired."
                                : "The saved game server is currently offline.");
                return;
            }
            RelayChannel created = channels.create(serverId, this, message,
                    servers.metadata(serverId));
            if (created == null) {
                fail("RELAY_CAPACITY_REACHED", "The voice relay is currently full.");
                return;
            }
            // Assigned before the admission check so later text goes to this channel and onClose
            // closes it.
            this.channel = created;
            // Admission can leave the pending state while routing runs; the new channel is then
            // closed with 4004 instead of being opened on the server.
            if (!admission.authenticationPending()) {
                created.close(4004, "Browser authentication state is no longer active");
                return;
            }
            // Moves the join message's bytes, recorded in onText with no server, to the chosen
            // server.
            metrics.attributeReceivedPayload(serverId, inboundPayloadBytes);
            if (!server.openChannel(created.id(), remoteKey)) {
                // Sent directly rather than through fail, so no auth failure is counted; sendText
                // still sees the fatal error and marks the admission failed.
                sendText(new JSONObject()
                        .put("type", "error")
                        .put("code", "RELAY_SERVER_OFFLINE")
                        .put("message", "The game server disconnected.")
                        .put("fatal", true)
                        .toString());
                created.close(1012, "Game server unavailable");
            }
        } catch (RuntimeException invalid) {
            // Covers non-JSON input and any runtime error while routing.
            fail("INVALID_PACKET", "The connection request is invalid.");
        }
    }

    /**
     * Runs on every outgoing text but acts only when a pairing is pending and the packet type is
     * auth_success.
     */
    private void completePairingAfterAuthentication(String message) {
        String code = pendingPairingCode;
        String serverId = pendingPairingServerId;
        if (code == null || serverId == null) {
            return;
        }
        try {
            if (!"auth_success".equals(new JSONObject(message).optString("type", ""))) {
                return;
            }
            pairings.consume(code, serverId);
            pendingPairingCode = null;
            pendingPairingServerId = null;
        } catch (RuntimeException ignored) {
            // Not a JSON control packet; the pairing stays pending.
        }
    }

    /**
     * Non-fatal errors and other packet types leave the admission state unchanged.
     */
    private void updateAuthenticationState(String message) {
        try {
            JSONObject packet = new JSONObject(message);
            String type = packet.optString("type", "");
            if ("auth_success".equals(type)) {
                admission.authenticated();
            } else if ("error".equals(type) && packet.optBoolean("fatal", false)) {
                admission.authenticationFailed();
            }
        } catch (RuntimeException ignored) {
            // Non-JSON packets do not change the authentication state.
        }
    }

    private void fail(String code, String message) {
        // The error is handed to the sender before the close is requested; sendText then sees the
        // fatal error and marks the admission failed a second time.
        admission.authenticationFailed();
        metrics.authFailure();
        sendText(new JSONObject()
                .put("type", "error")
                .put("code", code)
                .put("message", message)
                .put("fatal", true)
                .toString());
        close(4004, "Authentication routing failed");
    }

    private static String safeReason(String value) {
        // Null becomes an empty reason; longer reasons keep their first 100 characters.
        String reason = value == null ? "" : value;
        return reason.length() <= 100 ? reason : reason.substring(0, 100);
    }
}
