/*
 * Runs one relay application in-process for tests and drives it over HTTP and WebSocket with the
 * JDK client. The constructors build and start the RelayApplication. url builds addresses from the
 * application's local port, so the HTTP helpers and connect only work after start has run. Each
 * WebSocket connection gets its own Peer listener, which queues incoming text and binary messages
 * for tests to pull with a ten-second timeout. close() stops the application.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Starts a relay the way RelayApplication.main does, on a free port, and plays its peers. */
final class RelayHarness implements AutoCloseable {
    /**
     * Passed to the relay as its public URL; the tests reuse the same string as their Origin
     * header, so browser-facing requests match it.
     */
    static final String PUBLIC_URL = "http://localhost:8090";

    final RelayApplication application;
    /**
     * Redirects are not followed, so tests see the relay's own status codes instead of whatever a
     * redirect points to.
     */
    final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    RelayHarness(RelayConfig config) throws Exception {
        this(config, config.hosting().heartbeat());
    }

    /**
     * Lets a test pass a heartbeat that differs from the configured one, for example 200 ms so
     * that a ping arrives well within the queue's wait.
     */
    RelayHarness(RelayConfig config, Duration heartbeat) throws Exception {
        application = new RelayApplication(config, heartbeat);
        application.start();
    }

    static RelayConfig config(Path data) {
        // Port 0 is used here; url reads the real port back through localPort rather than assuming
        // a fixed one.
        return new RelayConfig("127.0.0.1", 0, PUBLIC_URL, data, true, 100, 100);
    }

    String url(String path) {
        // Requests always go to loopback, whatever PUBLIC_URL says.
        return "http://127.0.0.1:" + application.localPort() + path;
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)));
        // Headers come as alternating name/value strings; the guard skips the builder call when
        // there are none.
        if (headers.length > 0) request.headers(headers);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<byte[]> getBytes(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    HttpResponse<String> post(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) request.headers(headers);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Opens a WebSocket; the future fails when the relay refuses the upgrade. */
    CompletableFuture<Peer> connect(String path, String... headers) {
        Peer peer = new Peer();
        WebSocket.Builder builder = http.newWebSocketBuilder();
        // Walks the array in name/value pairs, so callers must pass an even count.
        for (int i = 0; i < headers.length; i += 2) builder.header(headers[i], headers[i + 1]);
        return builder.buildAsync(URI.create(url(path).replace("http:", "ws:")), peer)
                .thenApply(socket -> { peer.socket = socket; return peer; });
    }

    Peer open(String path, String... headers) throws Exception {
        // A refused upgrade surfaces as an exception from get, which the tests catch with
        // assertThrows(Exception.class).
        return connect(path, headers).get(10, TimeUnit.SECONDS);
    }

    @Override public void close() {
        application.stop();
    }

    /** One WebSocket peer: what it receives is queued, text as JSON where it parses. */
    static final class Peer implements WebSocket.Listener {
        /**
         * Holds a String for each complete text message and a byte[] for each binary delivery, in
         * arrival order.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        volatile WebSocket socket;
        /**
         * Collects partial text deliveries until the one marked last, then queues the joined
         * message.
         */
        private final StringBuilder text = new StringBuilder();

        @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                received.add(text.toString());
                text.setLength(0);
            }
            // The JDK WebSocket delivers further messages only after request is called, so without
            // it the peer would stall after one message.
            webSocket.request(1);
            return null;
        }

        @Override public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Each binary delivery is copied out and queued as its own entry; fragments are not
            // joined.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            received.add(bytes);
            webSocket.request(1);
            return null;
        }

        @Override public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Only the first completion counts, so a later error cannot overwrite a received close
            // code.
            closed.complete(statusCode);
            return null;
        }

        @Override public void onError(WebSocket webSocket, Throwable error) {
            // -1 stands for an error, telling it apart from any close code in a frame.
            closed.complete(-1);
        }

        void send(JSONObject packet) {
            // join blocks until the frame is handed off, so sends from a test happen in order.
            socket.sendText(packet.toString(), true).join();
        }

        void send(byte[] bytes) {
            socket.sendBinary(ByteBuffer.wrap(bytes), true).join();
        }

        Object next() throws InterruptedException {
            // Waits at most ten seconds; if nothing arrives, the null fails the test with "nothing
            // received".
            Object value = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(value, "nothing received");
            return value;
        }

        /** Skips pings and other packets until one of the given type arrives. */
        JSONObject next(String type) throws InterruptedException {
            // Drops binary entries and text of other types. The loop ends only on a match, or when
            // next fails after ten seconds without a message.
            while (true) {
                Object value = next();
                if (value instanceof String message) {
                    JSONObject packet = new JSONObject(message);
                    if (type.equals(packet.optString("type"))) return packet;
                }
            }
        }

        byte[] nextBinary() throws InterruptedException {
            while (true) {
                // Text entries are skipped until binary data arrives.
                if (next() instanceof byte[] bytes) return bytes;
            }
        }

        int closeCode() throws Exception {
            // Waits up to thirty seconds for onClose or onError to record a code.
            return closed.get(30, TimeUnit.SECONDS);
        }
    }
}
