/*
 * WebSocket endpoint for one relay network topic. On open it joins the topic in
 * RelayNetworkRegistry. It forwards each accepted inbound binary frame to that topic, and sends
 * heartbeats, packets and pings outward through a BoundedWebSocketSender. Inbound text and binary
 * frames both pass through a per-connection ingress limiter, and a rejection closes the socket
 * with 1008. On close or error it detaches from the registry and runs the release callback
 * supplied at construction.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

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
public final class NetworkStatusSocket {
    private final String topic;
    private final RelayNetworkRegistry registry;
    private final RelayMetrics metrics;
    private final RelayLimits limits;
    private final Runnable release;
    private final WebSocketIngressLimiter networkIngressLimiter = new WebSocketIngressLimiter(30, 64L * 1024L);
    /**
     * Both fields are set in onConnect and read by the send methods. Each send method copies
     * session into a local, so onClose clearing it cannot cause a null between the check and the
     * use.
     */
    private volatile Session session;
    private volatile BoundedWebSocketSender sender;

    NetworkStatusSocket(String topic, RelayNetworkRegistry registry, RelayMetrics metrics,
                           RelayLimits limits, Runnable release) {
        this.topic = topic;
        this.registry = registry;
        this.metrics = metrics;
        this.limits = limits;
        this.release = release;
    }

    @OnWebSocketOpen
    public void onConnect(Session session) {
        this.session = session;
        sender = new BoundedWebSocketSender(session, limits, metrics, this::close);
        session.setIdleTimeout(Duration.ofSeconds(60));
        // A refused attach closes the session with 1013, the try-again-later code. Jetty then
        // calls onClose, which detaches and releases as usual.
        if (!registry.attach(topic, this, Instant.now())) {
            session.close(1013, "Relay network capacity reached", Callback.NOOP);
        }
    }

    @OnWebSocketMessage
    public void onText(String message) {
        // Text frames are only checked against the limiter and counted; nothing is published for
        // them.
        if (message == null || !networkIngressLimiter.tryAcquire(
                message.getBytes(StandardCharsets.UTF_8).length)) {
            metrics.rejectedConnection();
            close(1008, "Network ingress rate limit exceeded");
            return;
        }
        metrics.receivedPayload(null, message.getBytes(StandardCharsets.UTF_8).length);
    }

    @OnWebSocketMessage
    public void onBinary(ByteBuffer payload, Callback callback) {
        int length = payload.remaining();
        // Frames over 16 KiB are rejected outright, before the limiter is charged.
        if (length > 16 * 1024 || !networkIngressLimiter.tryAcquire(length)) {
            metrics.rejectedConnection();
            // The callback is completed on the reject path too, and the close is guarded so that
            // an exception there does not escape the handler.
            callback.succeed();
            try {
                close(1008, "Network ingress rate limit exceeded");
            } catch (RuntimeException ignored) {
            }
            return;
        }
        // The bytes are copied into an array before the callback completes, so the published
        // packet does not depend on the frame buffer afterwards.
        byte[] packet = new byte[length];
        payload.get(packet);
        metrics.receivedPayload(null, length);
        registry.publishProxyMessage(topic, packet);
        callback.succeed();
    }

    @OnWebSocketClose
    public void onClose(int code, String reason) {
        registry.detach(topic, this);
        if (sender != null) sender.close();
        release.run();
        session = null;
    }

    @OnWebSocketError
    public void onError(Throwable error) {
        close(1011, "Network connection error");
    }

    /**
     * Stops the sender and detaches before closing the session. The session is closed only if it
     * is still open.
     */
    private void close(int code, String reason) {
        if (sender != null) sender.close();
        registry.detach(topic, this);
        release.run();
        Session current = session;
        if (current != null && current.isOpen()) {
            current.close(code, reason, Callback.NOOP);
        }
    }

    void send(RelayNetworkRegistry.Heartbeat heartbeat) {
        Session current = session;
        if (current == null || !current.isOpen()) return;
        byte[] packet = heartbeat.packet();
        // Bytes are counted only when the sender accepts the frame.
        if (sender != null && sender.sendBinary(ByteBuffer.wrap(packet), false)) {
            metrics.sentPayload(heartbeat.serverId(), packet.length);
        }
    }

    void sendPacket(byte[] packet) {
        Session current = session;
        // Outbound packets share the 16 KiB limit applied to inbound frames; null or larger
        // packets are dropped without notice.
        if (current == null || !current.isOpen()
                || packet == null || packet.length > 16 * 1024) return;
        if (sender != null && sender.sendBinary(ByteBuffer.wrap(packet), false)) {
            metrics.sentPayload(null, packet.length);
        }
    }

    void sendPing(long now) {
        Session current = session;
        if (current == null || !current.isOpen()) return;
        // A ping is the JSON text {"type":"ping","time":now}.
        String message = new JSONObject().put("type", "ping").put("time", now).toString();
        if (sender != null && sender.sendText(message)) {
            metrics.sentPayload(null, message.getBytes(StandardCharsets.UTF_8).length);
        }
    }
}
