/*
 * Pairs one browser socket with at most one game-server socket and forwards text and binary frames
 * between them. The browser's first message is held, used to classify the client as an explicit
 * web browser or an Android app, and sent to the server once a server socket attaches, after being
 * adapted for the target plugin version. Authentication is learned from the server's
 * "auth_success" reply on its way to the browser; that reply is enriched with relay metadata and
 * reported to the owning registry. Later client_status messages can reclassify the client as
 * Android, and close tears everything down once.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class RelayChannel {
    private final UUID id;
    private final String serverId;
    private final BrowserRelaySocket browser;
    /**
     * Kept unchanged until attach, then adapted and sent as the server's first text frame.
     */
    private final String firstMessage;
    private final ServerMetadata serverMetadata;
    private final RelayChannelRegistry owner;
    private final boolean explicitWebBrowser;
    /**
     * Volatile so an Android upgrade made after construction is visible to readers; it starts
     * false whenever the first message declared a web browser.
     */
    private volatile boolean androidApp;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean authenticated = new AtomicBoolean();
    /**
     * Compared against a cutoff by the registry's expirePending to time out channels that never
     * authenticate.
     */
    private final long createdAtNanos = System.nanoTime();
    /**
     * Null until attach succeeds; written under the channel lock and read lock-free elsewhere,
     * hence volatile.
     */
    private volatile RelayServerChannelSocket server;

    RelayChannel(UUID id, String serverId, BrowserRelaySocket browser, String firstMessage,
                 ServerMetadata serverMetadata, RelayChannelRegistry owner) {
        this.id = id;
        this.serverId = serverId;
        this.browser = browser;
        this.firstMessage = firstMessage;
        this.serverMetadata = serverMetadata;
        this.owner = owner;
        // The explicit web-browser declaration wins, so such a client is never classified as
        // Android here or later in toServer.
        this.explicitWebBrowser = detectExplicitWebBrowser(firstMessage);
        this.androidApp = !explicitWebBrowser && detectAndroidApp(firstMessage);
    }

    UUID id() { return id; }
    long createdAtNanos() { return createdAtNanos; }
    String serverId() { return serverId; }
    boolean authenticated() { return authenticated.get(); }
    boolean androidApp() { return androidApp; }

    void markAndroidApp() { androidApp = true; }

    /**
     * True only when clientType.platform is "web-browser" in any case; malformed JSON or a missing
     * clientType yields false.
     */
    private static boolean detectExplicitWebBrowser(String message) {
        try {
            JSONObject client = new JSONObject(message).optJSONObject("clientType");
            return client != null && "web-browser".equalsIgnoreCase(client.optString("platform"));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Accepts "Android", "Android (…)", or "Android · <name>" where the name is non-empty and
     * contains no browser keyword. For example "Android · Pixel 7" is true, while "Android ·
     * Chrome" and "Android · " are false.
     */
    private static boolean androidDeviceName(String value) {
        String name = value.trim();
        if (name.equals("Android") || name.startsWith("Android (")) return true;
        if (!name.startsWith("Android · ")) return false;

        String suffix = name.substring("Android · ".length()).trim();
        String lower = suffix.toLowerCase(Locale.ROOT);
        return !suffix.isEmpty() && !lower.matches(
                ".*(?:chromium|chrome|firefox|brave|opera|edge|samsung internet|browser|brand).*"
        );
    }

    /**
     * Checks auth.deviceName first, then clientType.platform trimmed and compared
     * case-insensitively with "android" or "android-app"; any parse failure means not Android.
     */
    private static boolean detectAndroidApp(String message) {
        if (message == null || message.isBlank()) return false;
        try {
            JSONObject join = new JSONObject(message);
            JSONObject auth = join.optJSONObject("auth");
            if (auth != null && androidDeviceName(auth.optString("deviceName", ""))) return true;

            JSONObject clientType = join.optJSONObject("clientType");
            if (clientType == null) return false;
            String platform = clientType.optString("platform", "").trim();
            return "android".equalsIgnoreCase(platform) || "android-app".equalsIgnoreCase(platform);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A second attach, or one after close, closes the incoming socket with 1001 and keeps the
     * existing pairing.
     */
    void attach(RelayServerChannelSocket server) {
        synchronized (this) {
            if (closed.get() || this.server != null) {
                server.close(1001, "Channel already closed or attached");
                return;
            }
            this.server = server;
        }
        // Sent outside the lock; it reaches the server only through the socket stored above.
        toServer(adaptJoinForTarget(firstMessage, serverMetadata));
    }

    boolean ready() {
        RelayServerChannelSocket current = server;
        return current != null && current.isOpen();
    }

    /**
     * Once authenticated and not yet classified, a client_status whose deviceName looks Android is
     * routed through the registry so its counters update too. The message is forwarded regardless,
     * and dropped only when no server is attached.
     */
    void toServer(String message) {
        if (authenticated.get() && !androidApp && !explicitWebBrowser) {
            try {
                JSONObject status = new JSONObject(message);
                if ("client_status".equals(status.optString("type")) &&
                        androidDeviceName(status.optString("deviceName", ""))) owner.markAndroidApp(this);
            } catch (RuntimeException ignored) {
            }
        }
        RelayServerChannelSocket current = server;
        if (current != null) current.sendText(message);
    }
    void toServer(ByteBuffer payload) {
        RelayServerChannelSocket current = server;
        if (current != null) current.sendBinary(payload);
    }
    void toBrowser(String message, RelayServerRegistry registry, String publicUrl) {
        browser.sendText(enrichAuthentication(message, registry, publicUrl));
    }
    void toBrowser(ByteBuffer payload) { browser.sendBinary(payload); }

    /**
     * compareAndSet makes teardown run once. Reading server under the lock used by attach means a
     * racing attach either sees closed and rejects its socket, or has already stored it and it is
     * closed here.
     */
    void close(int code, String reason) {
        if (!closed.compareAndSet(false, true)) return;
        owner.remove(this);
        browser.close(code, reason);
        RelayServerChannelSocket current;
        synchronized (this) { current = server; }
        if (current != null) current.close(code, reason);
    }

    private String enrichAuthentication(String message, RelayServerRegistry registry, String publicUrl) {
        try {
            JSONObject packet = new JSONObject(message);
            if (!"auth_success".equals(packet.optString("type"))) return message;
            if (authenticated.compareAndSet(false, true)) owner.markAuthenticated(this);
            ServerMetadata metadata = registry.metadata(serverId);
            JSONObject relay = new JSONObject()
                    .put("serverId", serverId)
                    .put("serverName", metadata.name())
                    .put("pluginVersion", metadata.pluginVersion())
                    .put("serverBuild", metadata.buildId())
                    .put("iconUrl", metadata.icon().length == 0 ? JSONObject.NULL
                            : publicUrl + "/api/servers/" + serverId
                            + "/icon.png?v=" + metadata.iconVersion());
            packet.put("relay", relay);
            return packet.toString();
        } catch (RuntimeException ignored) {
            return message;
        }
    }


    /**
     * Leaves the message unchanged without usable metadata, when the plugin version is blank or
     * "unknown", when it is not a join, or when clientType.type is not "Web". For example
     * serverVersion "1.2" with plugin "2.0" becomes portalVersion "1.2" and serverVersion "2.0",
     * plus relayProtocol 1 and protocolVersion 1 if absent.
     */
    private static String adaptJoinForTarget(String message, ServerMetadata metadata) {
        if (metadata == null || metadata.pluginVersion().isBlank() ||
                "unknown".equalsIgnoreCase(metadata.pluginVersion())) return message;
        try {
            JSONObject join = new JSONObject(message);
            if (!"join".equals(join.optString("type"))) return message;
            JSONObject clientType = join.optJSONObject("clientType");
            if (clientType == null || !"Web".equals(clientType.optString("type"))) return message;
            String portalVersion = clientType.optString("portalVersion",
                    clientType.optString("serverVersion", "unknown"));
            clientType.put("portalVersion", portalVersion);
            clientType.put("serverVersion", metadata.pluginVersion());
            clientType.put("relayProtocol", 1);
            if (!clientType.has("protocolVersion")) clientType.put("protocolVersion", 1);
            return join.toString();
        } catch (RuntimeException ignored) {
            return message;
        }
    }
}
