/*
 * Jetty WebSocket endpoint for a game server's side of a relay channel. On open it stores the
 * session, wraps it in a bounded sender and attaches itself to the channel. Incoming text and
 * binary frames must pass an ingress limiter before being forwarded to browsers through the
 * channel, while the channel pushes data back via sendText and sendBinary. Close and error events
 * both close the channel.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

import xyz.garririo.bedrocksimplevoice.common.util.WebSocketIngressLimiter;

@WebSocket
public final class RelayServerChannelSocket {

    private final RelayChannel channel;
    private final RelayServerRegistry servers;
    private final String publicUrl;
    private final RelayLimits limits;
    private final RelayMetrics metrics;
    /**
     * One limiter serves both text and binary frames, so both kinds draw from the same allowance.
     */
    private final WebSocketIngressLimiter ingressLimiter = new WebSocketIngressLimiter(120, 524288L);
    private volatile Session session;
    private volatile BoundedWebSocketSender sender;

    RelayServerChannelSocket(RelayChannel channel, RelayServerRegistry servers, String publicUrl, RelayLimits limits, RelayMetrics metrics) {
        this.channel = channel;
        this.servers = servers;
        this.publicUrl = publicUrl;
        this.limits = limits;
        this.metrics = metrics;
    }

    @OnWebSocketOpen
    public void onConnect(Session session) {
        this.session = session;
        session.setIdleTimeout(Duration.ofMinutes(10));
        this.sender = new BoundedWebSocketSender(session, limits, metrics, this::close);
        // Attaching last means any send the channel makes through this socket already finds the
        // session and sender in place.
        channel.attach(this);
    }

    @OnWebSocketMessage
    public void onText(String message) {
        // A null message is handled like a limit breach: it is counted as a rejected connection
        // and closed with policy-violation code 1008.
        if (message == null || !ingressLimiter.tryAcquire(message.getBytes(StandardCharsets.UTF_8).length)) {
            metrics.rejectedConnection();
            close(1008, "WebSocket ingress rate limit exceeded");
            return;
        }
        // Sizes are UTF-8 byte counts, not character counts, so "é" counts as 2.
        metrics.receivedPayload(channel.serverId(), message.getBytes(StandardCharsets.UTF_8).length);
        channel.toBrowser(message, servers, publicUrl);
    }

    @OnWebSocketMessage
    public void onBinary(ByteBuffer payload, Callback callback) {
        try {
            int length = payload.remaining();
            if (!ingressLimiter.tryAcquire(length)) {
                metrics.droppedAudio();
                // The dropped frame is acknowledged before closing, so the callback is completed
                // on this path even if the close fails.
                callback.succeed();
                try {
                    close(1008, "Audio ingress rate limit exceeded");
                } catch (RuntimeException ignored) {
                    // The frame is already acknowledged; a failed close is not reported further.
                }
                return;
            }
            metrics.receivedPayload(channel.serverId(), length);
            channel.toBrowser(payload);
            callback.succeed();
        } catch (RuntimeException e) {
            // Any failure during forwarding fails the callback and is rethrown to Jetty.
            callback.fail(e);
            throw e;
        }
    }

    @OnWebSocketClose
    public void onClose(int code, String reason) {
        BoundedWebSocketSender currentSender = sender;
        if (currentSender != null) {
            currentSender.close();
        }
        // The channel is closed with the peer's own code and reason.
        channel.close(code, reason);
    }

    @OnWebSocketError
    public void onError(Throwable error) {
        // Every error maps to 1011 regardless of its cause.
        channel.close(1011, "Game server channel error");
    }

    boolean isOpen() {
        Session current = session;
        return current != null && current.isOpen();
    }

    void sendText(String message) {
        Session current = session;
        if (current != null && current.isOpen()) {
            BoundedWebSocketSender currentSender = sender;
            if (currentSender != null && currentSender.sendText(message)) {
                metrics.sentPayload(channel.serverId(), message.getBytes(StandardCharsets.UTF_8).length);
            }
        }
    }

    void sendBinary(ByteBuffer payload) {
        Session current = session;
        if (current != null && current.isOpen()) {
            BoundedWebSocketSender currentSender = sender;
            // The length is read before the send, so metrics record the handed-over size even if
            // the sender moves the buffer's position. Metrics count only sends the sender accepts.
            int payloadBytes = payload.remaining();
            if (currentSender != null && currentSender.sendBinary(payload)) {
                metrics.sentPayload(channel.serverId(), payloadBytes);
            }
        }
    }

    void close(int code, String reason) {
        Session current = session;
        if (current != null && current.isOpen()) {
            // A null reason becomes empty, and a 150-character reason keeps only its first 100
            // characters.
            current.close(code, reason == null ? "" : reason.substring(0, Math.min(100, reason.length())), Callback.NOOP);
        }
    }

}
