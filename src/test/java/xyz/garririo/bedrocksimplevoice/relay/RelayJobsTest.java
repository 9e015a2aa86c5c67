/*
 * Drives the relay end to end through RelayHarness. Each test starts a relay on a temporary data
 * directory and opens game-server control sockets, browser sockets, channel sockets and network
 * sockets. It then checks what passes between them and what the HTTP endpoints report. Shared
 * helpers build server auth headers, send a game server's hello packet, sign private-relay upgrade
 * headers with HMAC-SHA256, and log into the admin API for a session cookie. Most tests close the
 * relay through try-with-resources; one closes it by hand so it can observe what shutdown does.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.garririo.bedrocksimplevoice.common.network.NetworkTopic;
import xyz.garririo.bedrocksimplevoice.common.network.RelayHandshakeAuth;

/** Each relay job from its start, with the peers played by WebSocket clients. */
class RelayJobsTest {
    /**
     * The game-server bearer token used for every registration here; one test later rotates it
     * away for a single server id.
     */
    static final String TOKEN = "server-token-0123456789-0123456789-abc";
    /**
     * Reaches the relay only through tokens() and authorises the /admin bearer endpoints.
     */
    static final String ADMIN_TOKEN = "admin-token-0123456789-0123456789-abc";
    /**
     * Reaches the relay only through tokens() and authorises /metrics.
     */
    static final String METRICS_TOKEN = "metrics-token-0123456789-0123456789-a";
    static final String ORIGIN = RelayHarness.PUBLIC_URL;
    /**
     * JUnit gives each test a fresh directory, so admin accounts and other relay data written
     * there do not carry over between tests.
     */
    @TempDir Path data;

    static byte[] icon() throws Exception {
        // Reads the icon from the test classpath; the same bytes are later expected back from the
        // relay's icon endpoint.
        try (InputStream input = RelayJobsTest.class.getResourceAsStream("/web/images/icon-192.png")) {
            return input.readAllBytes();
        }
    }

    static String[] serverHeaders(String serverId, String token, String... more) {
        // Puts the server id and bearer token first, then any extra pairs, such as a channel id or
        // signed upgrade headers.
        List<String> headers = new ArrayList<>(List.of("X-SVG-Server-ID", serverId, "Authorization", "Bearer " + token));
        headers.addAll(List.of(more));
        return headers.toArray(String[]::new);
    }

    /** Connects a game server's control socket and completes hello/welcome. */
    static RelayHarness.Peer gameServer(RelayHarness relay, String serverId, String... more) throws Exception {
        RelayHarness.Peer server = relay.open("/relay/server", serverHeaders(serverId, TOKEN, more));
        // The icon goes out base64-encoded inside hello. The method returns without reading
        // welcome, so each caller reads it or skips past it.
        server.send(new JSONObject().put("type", "hello").put("serverId", serverId).put("serverName", "Test Server")
                .put("pluginVersion", "1.0.0").put("serverIcon", Base64.getEncoder().encodeToString(icon())));
        return server;
    }

    static RelayConfig tokens(Path data, boolean claimCodes) {
        // Like RelayHarness.config, but with the metrics and admin tokens set and claim codes
        // switched on or off.
        return new RelayConfig("127.0.0.1", 0, ORIGIN, data, true, 100, 100, RelayLimits.defaults(), List.of(),
                Duration.ofDays(90), METRICS_TOKEN, ADMIN_TOKEN, claimCodes);
    }

    static String adminCookie(RelayHarness relay, Path data) throws Exception {
        // The account must exist in the data directory before login. The Set-Cookie value is cut
        // at its first ';' so that only name=value is sent back as a Cookie header.
        AdminAuthManager.storeAccount(data, "admin", "correct horse battery".toCharArray());
        String cookie = relay.post("/api/admin/login", "{\"username\":\"admin\",\"password\":\"correct horse battery\"}",
                "Origin", ORIGIN).headers().firstValue("Set-Cookie").orElseThrow();
        return cookie.substring(0, cookie.indexOf(';'));
    }

    @Test
    void gameServerRegistersSendsMetadataAndPresenceAndAnswersPings() throws Exception {
        // A 200 ms heartbeat makes the relay send a ping soon enough for next("ping") below.
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data), Duration.ofMillis(200))) {
            String serverId = UUID.randomUUID().toString();
            RelayHarness.Peer server = gameServer(relay, serverId);
            JSONObject welcome = server.next("welcome");
            // A server id the relay has not seen before is reported as a new registration, and
            // this config sends no claimCode.
            assertTrue(welcome.getBoolean("newRegistration"));
            assertFalse(welcome.has("claimCode"));
            // The icon from hello is served back byte for byte.
            assertArrayEquals(icon(), relay.getBytes("/api/servers/" + serverId + "/icon.png").body());

            server.send(new JSONObject().put("type", "presence").put("onlinePlayers", 5).put("nativeJavaVoiceUsers", 2));
            server.send(new JSONObject().put("type", "pong"));
            // Waiting for a real ping and answering it gives the relay a full round trip; the
            // later controlRttMs check relies on that.
            server.next("ping");
            server.send(new JSONObject().put("type", "pong"));
            JSONObject stats = new JSONObject(relay.get("/api/stats?server=" + serverId).body());
            // The nativeJavaVoiceUsers value of 2 from presence shows up as currentServer.java.
            assertEquals(2, stats.getJSONObject("currentServer").getInt("java"));
            assertTrue(stats.getJSONObject("currentServer").getBoolean("active"));
            assertFalse(relay.application.browserAdmissionSnapshot().isNull("controlRttMs"));
            String cookie = adminCookie(relay, data);
            JSONArray servers = new JSONObject(relay.get("/api/admin/relay-metrics", "Cookie", cookie).body())
                    .getJSONArray("servers");
            assertEquals("Test Server", servers.getJSONObject(0).getString("name"));
            server.send(new JSONObject().put("type", "unknown"));
            // An unknown packet type gets an error packet, but the socket stays open; it is closed
            // only when the replacement connects.
            assertEquals("INVALID_CONTROL_PACKET", server.next("error").getString("code"));
            // The same server id with a wrong token is refused at the upgrade.
            assertThrows(Exception.class, () -> relay.open("/relay/server", serverHeaders(serverId, TOKEN + "x")));
            RelayHarness.Peer replacement = gameServer(relay, serverId);
            // A second connection with the same id and the right token displaces the first, which
            // is closed with 4009. The next welcome no longer reports a new registration.
            assertEquals(4009, server.closeCode());
            assertFalse(replacement.next("welcome").getBoolean("newRegistration"));
            String csrf = new JSONObject(relay.get("/api/admin/session", "Cookie", cookie).body()).getString("csrfToken");
            // Admin writes carry the session cookie, the Origin, and the CSRF token read from
            // /api/admin/session.
            String[] write = {"Cookie", cookie, "Origin", ORIGIN, "X-BSV-CSRF", csrf};
            String confirm = new JSONObject().put("confirm", serverId).toString();
            // Banning without a confirm body that names the server id is rejected with 400.
            assertEquals(400, relay.post("/api/admin/servers/" + serverId + "/ban", "{}", write).statusCode());
            assertTrue(new JSONObject(relay.post("/api/admin/servers/" + serverId + "/ban", confirm, write).body()).getBoolean("changed"));
            // The ban closes the live control socket; its code is not checked, only awaited.
            replacement.closeCode();
            // While banned, the id is refused even with the correct token.
            assertThrows(Exception.class, () -> relay.open("/relay/server", serverHeaders(serverId, TOKEN)));
            assertTrue(new JSONObject(relay.post("/api/admin/servers/" + serverId + "/unban", confirm, write).body()).getBoolean("changed"));
            // The system view mentions relay_server_banned once a ban has happened.
            assertTrue(relay.get("/api/admin/system", "Cookie", cookie).body().contains("relay_server_banned"));
        }
    }

    @Test
    void browserPairsAndChannelRelaysFramesBothWays() throws Exception {
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data))) {
            String serverId = UUID.randomUUID().toString();
            RelayHarness.Peer server = gameServer(relay, serverId);
            server.next("welcome");
            // The game server offers a pairing code that is valid for one minute from now.
            server.send(new JSONObject().put("type", "register_pairing").put("code", "123456")
                    .put("expiresAt", System.currentTimeMillis() + 60_000));
            // The join a browser sends: pairing-code auth, the target server id and a web client
            // type.
            JSONObject join = new JSONObject().put("type", "join")
                    .put("auth", new JSONObject().put("mode", "pairing-code").put("code", "123456"))
                    .put("relay", new JSONObject().put("serverId", serverId))
                    .put("clientType", new JSONObject().put("type", "Web").put("platform", "web-browser"));

            // /ws without an Origin header is refused at the upgrade.
            assertThrows(Exception.class, () -> relay.open("/ws"));
            RelayHarness.Peer wrong = relay.open("/ws", "Origin", ORIGIN);
            // A copy of join with a code that was never registered gets PAIRING_CODE_UNAVAILABLE
            // and then close code 4004.
            wrong.send(new JSONObject(join.toString()).put("auth", new JSONObject().put("mode", "pairing-code").put("code", "999999")));
            assertEquals("PAIRING_CODE_UNAVAILABLE", wrong.next("error").getString("code"));
            assertEquals(4004, wrong.closeCode());

            RelayHarness.Peer browser = relay.open("/ws", "Origin", ORIGIN);
            browser.send(join);
            // A valid join makes the relay ask the game server to open a channel. The server
            // answers by opening /relay/channel with that channel id and its own token.
            String channelId = server.next("open_channel").getString("channelId");
            RelayHarness.Peer channel = relay.open("/relay/channel", serverHeaders(serverId, TOKEN, "X-SVG-Channel-ID", channelId));
            JSONObject forwarded = channel.next("join");
            // The forwarded join carries serverVersion 1.0.0, the pluginVersion sent in hello.
            assertEquals("1.0.0", forwarded.getJSONObject("clientType").getString("serverVersion"));
            channel.send(new JSONObject().put("type", "auth_success"));
            JSONObject success = browser.next("auth_success");
            // The browser's auth_success is filled in with the server name from hello and an icon
            // URL under /api/servers/{id}/icon.png.
            assertEquals("Test Server", success.getJSONObject("relay").getString("serverName"));
            assertTrue(success.getJSONObject("relay").getString("iconUrl").contains("/api/servers/" + serverId + "/icon.png"));

            // Binary and text frames then pass unchanged in both directions between browser and
            // channel.
            browser.send(new byte[] {1, 2, 3});
            assertArrayEquals(new byte[] {1, 2, 3}, channel.nextBinary());
            channel.send(new byte[] {4, 5});
            assertArrayEquals(new byte[] {4, 5}, browser.nextBinary());
            browser.send(new JSONObject().put("type", "chat").put("text", "hi"));
            assertEquals("hi", channel.next("chat").getString("text"));
            channel.send(new JSONObject().put("type", "chat").put("text", "hello"));
            assertEquals("hello", browser.next("chat").getString("text"));
            assertEquals(1, new JSONObject(relay.get("/api/stats?server=" + serverId).body())
                    .getJSONObject("currentServer").getInt("webBrowser"));

            // Once a code has been used for a successful pairing, another join with it is refused.
            RelayHarness.Peer again = relay.open("/ws", "Origin", ORIGIN);
            again.send(join);
            assertEquals("PAIRING_CODE_UNAVAILABLE", again.next("error").getString("code"));

            // A normal close (1000) of the control socket also ends the paired browser connection.
            server.socket.sendClose(1000, "bye").join();
            assertEquals(1000, server.closeCode());
            browser.closeCode();
            RelayHarness.Peer offline = relay.open("/ws", "Origin", ORIGIN);
            // A session-token join for a server with no control socket gets RELAY_SERVER_OFFLINE.
            offline.send(new JSONObject().put("type", "join").put("auth", new JSONObject().put("mode", "session-token"))
                    .put("relay", new JSONObject().put("serverId", serverId)));
            assertEquals("RELAY_SERVER_OFFLINE", offline.next("error").getString("code"));
        }
    }

    @Test
    void unclaimedChannelExpiresAndStopClosesChannelsWith1001() throws Exception {
        // No try-with-resources here, because close is the step under test.
        RelayHarness relay = new RelayHarness(RelayHarness.config(data));
        String serverId = UUID.randomUUID().toString();
        RelayHarness.Peer server = gameServer(relay, serverId);
        server.next("welcome");
        server.send(new JSONObject().put("type", "register_pairing").put("code", "4321").put("expiresAt", System.currentTimeMillis() + 60_000));
        JSONObject join = new JSONObject().put("type", "join")
                .put("auth", new JSONObject().put("mode", "pairing-code").put("code", "4321"));
        // This browser joins and triggers an open_channel request, but no channel socket is ever
        // opened for it.
        RelayHarness.Peer pending = relay.open("/ws", "Origin", ORIGIN);
        pending.send(join);
        server.next("open_channel");

        // The same code is accepted again while the first join is still pending, and this second
        // join is carried through to auth_success.
        RelayHarness.Peer browser = relay.open("/ws", "Origin", ORIGIN);
        browser.send(join);
        String channelId = server.next("open_channel").getString("channelId");
        RelayHarness.Peer channel = relay.open("/relay/channel", serverHeaders(serverId, TOKEN, "X-SVG-Channel-ID", channelId));
        channel.next("join");
        channel.send(new JSONObject().put("type", "auth_success"));
        browser.next("auth_success");

        // The unanswered join is closed with 4008, within closeCode's thirty-second wait.
        assertEquals(4008, pending.closeCode());
        relay.close();
        // Stopping the relay closes the live browser connection with 1001, and the application
        // then reports itself as draining.
        assertEquals(1001, browser.closeCode());
        assertTrue(relay.application.isDraining());
    }

    @Test
    void networkSubscribersGetHeartbeatsAndPacketsPassBothWays() throws Exception {
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data))) {
            // 43 characters is the length of 32 bytes in unpadded base64url.
            String topic = "T".repeat(43);
            // Subscribing to a topic that no backend has announced is refused at the upgrade.
            assertThrows(Exception.class, () -> relay.open("/relay/network", "X-BSV-Network-Topic", topic));
            RelayHarness.Peer backend = gameServer(relay, UUID.randomUUID().toString());
            backend.next("welcome");
            byte[] heartbeat = new byte[64];
            // Byte 0 is set so the array cannot match an all-zero packet by accident; the packet
            // is sent inside JSON as unpadded base64url.
            heartbeat[0] = 7;
            backend.send(new JSONObject().put("type", "network_heartbeat").put("topic", topic).put("backendId", "lobby")
                    .put("packet", Base64.getUrlEncoder().withoutPadding().encodeToString(heartbeat)));

            RelayHarness.Peer subscriber = relay.open("/relay/network", "X-BSV-Network-Topic", topic);
            // A new subscriber first receives the topic's heartbeat as a binary frame.
            assertArrayEquals(heartbeat, subscriber.nextBinary());
            byte[] fromProxy = new byte[80];
            fromProxy[1] = 9;
            subscriber.send(fromProxy);
            // A binary frame from the subscriber reaches the backend as a network_message whose
            // packet field is base64url.
            assertArrayEquals(fromProxy, Base64.getUrlDecoder().decode(backend.next("network_message").getString("packet")));
            byte[] fromBackend = new byte[70];
            fromBackend[2] = 5;
            backend.send(new JSONObject().put("type", "network_message").put("topic", topic)
                    .put("packet", Base64.getUrlEncoder().withoutPadding().encodeToString(fromBackend)));
            // In the other direction, a network_message packet from the backend arrives at the
            // subscriber decoded to raw bytes.
            assertArrayEquals(fromBackend, subscriber.nextBinary());
        }
    }

    /** Headers of a private-relay upgrade, signed as the README documents. */
    static String[] signed(byte[] secret, String resource, String identity, String binding, long timestamp) throws Exception {
        // Sixteen random bytes become a 22-character base64url nonce, fresh on every call.
        byte[] nonceBytes = new byte[16];
        new java.security.SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(secret, "HmacSHA256"));
        // The HMAC-SHA256 covers the UTF-8 signedText of resource, identity, binding, timestamp
        // and nonce, and is sent as unpadded base64url.
        String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(
                RelayHandshakeAuth.signedText(resource, identity, binding, timestamp, nonce).getBytes(StandardCharsets.UTF_8)));
        // The network name is fixed to net-a, the key this test class configures the secret under.
        return new String[] {"X-BSV-Relay-Network", "net-a", RelayHandshakeAuth.TIMESTAMP_HEADER, String.valueOf(timestamp),
                RelayHandshakeAuth.NONCE_HEADER, nonce, RelayHandshakeAuth.SIGNATURE_HEADER, signature};
    }

    @Test
    void privateRelayUpgradesNeedFreshSignaturesAndBindTheTopic() throws Exception {
        byte[] secret = new byte[32];
        new java.security.SecureRandom().nextBytes(secret);
        RelayConfig config = RelayHarness.config(data).withHosting(new RelayHosting(
                java.util.Map.of("net-a", Base64.getUrlEncoder().withoutPadding().encodeToString(secret)),
                Duration.ofSeconds(15), Duration.ofSeconds(45), true, "INFO"));
        try (RelayHarness relay = new RelayHarness(config)) {
            String serverId = UUID.randomUUID().toString();
            String binding = RelayHandshakeAuth.credentialBinding(TOKEN);
            // Whole seconds since the epoch; the same value is used for every signature in this
            // test.
            long now = System.currentTimeMillis() / 1000;
            // Without signature headers, a private relay refuses even a correct token.
            assertThrows(Exception.class, () -> relay.open("/relay/server", serverHeaders(serverId, TOKEN)));
            assertThrows(Exception.class, () -> relay.open("/relay/server", serverHeaders(serverId, TOKEN,
                    signed(new byte[32], "/relay/server", serverId, binding, now))));
            assertThrows(Exception.class, () -> relay.open("/relay/server", serverHeaders(serverId, TOKEN,
                    signed(secret, "/relay/server", serverId, binding, now - 120))));
            assertThrows(Exception.class, () -> relay.open("/relay/server", serverHeaders(serverId, TOKEN,
                    signed(secret, "/relay/channel", serverId, binding, now))));
            String[] good = signed(secret, "/relay/server", serverId, binding, now);
            RelayHarness.Peer server = gameServer(relay, serverId, good);
            server.next("welcome");
            // Replaying the exact headers that just succeeded, with the same nonce, is refused.
            assertThrows(Exception.class, () -> relay.open("/relay/server", serverHeaders(serverId, TOKEN, good)));

            // Only the topic derived from the secret and net-a is accepted; a heartbeat on any
            // other topic gets network_heartbeat_rejected.
            String topic = NetworkTopic.derive(secret, "net-a");
            byte[] heartbeat = new byte[64];
            server.send(new JSONObject().put("type", "network_heartbeat").put("topic", "T".repeat(43)).put("backendId", "lobby")
                    .put("packet", Base64.getUrlEncoder().withoutPadding().encodeToString(heartbeat)));
            server.next("network_heartbeat_rejected");
            server.send(new JSONObject().put("type", "network_heartbeat").put("topic", topic).put("backendId", "lobby")
                    .put("packet", Base64.getUrlEncoder().withoutPadding().encodeToString(heartbeat)));
            // Even the correct topic needs a signature to subscribe.
            assertThrows(Exception.class, () -> relay.open("/relay/network", "X-BSV-Network-Topic", topic));
            RelayHarness.Peer subscriber = relay.open("/relay/network", java.util.stream.Stream.concat(
                    java.util.stream.Stream.of("X-BSV-Network-Topic", topic),
                    java.util.Arrays.stream(signed(secret, "/relay/network", topic, topic, now))).toArray(String[]::new));
            assertArrayEquals(heartbeat, subscriber.nextBinary());

            server.send(new JSONObject().put("type", "register_pairing").put("code", "2468").put("expiresAt", System.currentTimeMillis() + 60_000));
            RelayHarness.Peer browser = relay.open("/ws", "Origin", ORIGIN);
            browser.send(new JSONObject().put("type", "join").put("auth", new JSONObject().put("mode", "pairing-code").put("code", "2468")));
            String channelId = server.next("open_channel").getString("channelId");
            RelayHarness.Peer channel = relay.open("/relay/channel", serverHeaders(serverId, TOKEN, java.util.stream.Stream.concat(
                    java.util.stream.Stream.of("X-SVG-Channel-ID", channelId), java.util.Arrays.stream(signed(secret, "/relay/channel",
                    serverId, RelayHandshakeAuth.credentialBinding(TOKEN + ":" + channelId), now))).toArray(String[]::new)));
            channel.next("join");
        }
    }

    @Test
    void httpEndpointsAndTheTokenAdminApi() throws Exception {
        // Claim codes are off here; the redeem endpoint below answers 404.
        try (RelayHarness relay = new RelayHarness(tokens(data, false))) {
            assertEquals("{\"status\":\"ok\"}", relay.get("/healthz").body());
            assertEquals(200, relay.get("/health").statusCode());
            assertEquals(200, relay.get("/readyz").statusCode());
            assertEquals(403, relay.get("/metrics", "Authorization", "Bearer wrong").statusCode());
            java.util.Locale locale = java.util.Locale.getDefault();
            // German formatting would use a decimal comma, so 0.000 proves the metrics text does
            // not depend on the locale. The default locale is restored in finally so later tests
            // are unaffected.
            java.util.Locale.setDefault(java.util.Locale.GERMANY);
            try {
                String metrics = relay.get("/metrics", "Authorization", "Bearer " + METRICS_TOKEN).body();
                assertTrue(metrics.contains("bsv_relay_active_servers 0"));
                assertTrue(metrics.contains("bsv_relay_control_latency_milliseconds 0.000"), metrics);
            } finally {
                java.util.Locale.setDefault(locale);
            }
            // The web client's config reports a pairing-code maximum length of 9.
            assertEquals(9, new JSONObject(relay.get("/config.json").body()).getInt("pairingCodeMaxLength"));
            assertTrue(new JSONObject(relay.get("/api/version").body()).has("version"));
            assertEquals(0, new JSONObject(relay.get("/api/stats").body()).getJSONObject("servers").getInt("active"));
            assertEquals("operational", new JSONObject(relay.get("/api/status/summary").body()).getString("overall"));
            assertEquals(2, new JSONObject(relay.get("/manifest.webmanifest").body()).getJSONArray("icons").length());

            String serverId = UUID.randomUUID().toString();
            RelayHarness.Peer server = gameServer(relay, serverId);
            server.next("welcome");
            // The /admin token API rejects a wrong bearer token with 403.
            assertEquals(403, relay.post("/admin/servers/" + serverId + "/rotate-token", "", "Authorization", "Bearer wrong").statusCode());
            String rotated = new JSONObject(relay.post("/admin/servers/" + serverId + "/rotate-token", "",
                    "Authorization", "Bearer " + ADMIN_TOKEN).body()).getString("token");
            // After rotation the original TOKEN is refused and only the returned token opens the
            // control socket.
            assertThrows(Exception.class, () -> relay.open("/relay/server", serverHeaders(serverId, TOKEN)));
            server = relay.open("/relay/server", serverHeaders(serverId, rotated));
            // The token API reports a ban as banned:true and a lift as unbanned:true, and the
            // banned id cannot connect in between.
            assertTrue(new JSONObject(relay.post("/admin/servers/" + serverId + "/ban", "",
                    "Authorization", "Bearer " + ADMIN_TOKEN).body()).getBoolean("banned"));
            server.closeCode();
            assertThrows(Exception.class, () -> relay.open("/relay/server", serverHeaders(serverId, rotated)));
            assertTrue(new JSONObject(relay.post("/admin/servers/" + serverId + "/unban", "",
                    "Authorization", "Bearer " + ADMIN_TOKEN).body()).getBoolean("unbanned"));
            assertNotNull(relay.open("/relay/server", serverHeaders(serverId, rotated)));
            assertEquals(404, relay.post("/admin/claims/redeem", "{}", "Authorization", "Bearer " + ADMIN_TOKEN).statusCode());
        }
        // With no networks configured and this hosting flag false, /healthz and /metrics answer
        // 404.
        RelayConfig quiet = RelayHarness.config(data).withHosting(new RelayHosting(java.util.Map.of(),
                Duration.ofSeconds(15), Duration.ofSeconds(45), false, "INFO"));
        try (RelayHarness relay = new RelayHarness(quiet)) {
            assertEquals(404, relay.get("/healthz").statusCode());
            assertEquals(404, relay.get("/metrics").statusCode());
        }
    }

    @Test
    void reportingAcceptsOnlySignedFreshHeartbeats() throws Exception {
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data))) {
            String installation = UUID.randomUUID().toString();
            var registered = relay.post("/api/ecosystem/register", new JSONObject().put("installationId", installation).toString());
            assertEquals(201, registered.statusCode());
            // Registration returns 201 with a token that signs this installation's heartbeats.
            String token = new JSONObject(registered.body()).getString("token");
            byte[] body = new JSONObject().put("installationId", installation).put("productVersion", "1.0.0")
                    .put("platform", "paper").put("relayMode", "managed").put("activeServers", 1)
                    .put("bedrockVoiceUsers", 3).put("javaVoiceUsers", 1).put("timestamp", System.currentTimeMillis())
                    .put("nonce", "nonce-0123456789abcdef").toString().getBytes(StandardCharsets.UTF_8);
            // The exact bytes that were signed are posted as text, so the signature matches the
            // body the relay receives.
            String text = new String(body, StandardCharsets.UTF_8);
            assertEquals(401, relay.post("/api/ecosystem/heartbeat", text, "X-BSV-Signature", "00").statusCode());
            assertEquals(200, relay.post("/api/ecosystem/heartbeat", text, "X-BSV-Signature", EcosystemStatusStore.sign(token, body)).statusCode());
            // Sending the same signed body again, with the same nonce and timestamp, gets 429.
            assertEquals(429, relay.post("/api/ecosystem/heartbeat", text, "X-BSV-Signature", EcosystemStatusStore.sign(token, body)).statusCode());
            // Registering the same installation id a second time gets 409.
            assertEquals(409, relay.post("/api/ecosystem/register", new JSONObject().put("installationId", installation).toString()).statusCode());
            // 4 is bedrockVoiceUsers 3 plus javaVoiceUsers 1 from the accepted heartbeat.
            assertTrue(relay.get("/api/status/summary").body().contains("\"reportedVoiceUsers\":4"),
                    relay.get("/api/status/summary").body());

            var diagnostics = relay.post("/api/diagnostics/register", new JSONObject().put("installationId", installation).toString());
            assertEquals(201, diagnostics.statusCode());
            String diagnosticsToken = new JSONObject(diagnostics.body()).getString("token");
            byte[] report = new JSONObject().put("installationId", installation).put("processId", UUID.randomUUID().toString())
                    .put("productVersion", "1.0.0").put("platform", "paper").put("relayMode", "managed").put("activeServers", 1)
                    .put("onlinePlayers", 4).put("bedrockVoiceUsers", 3).put("javaVoiceUsers", 1)
                    .put("timestamp", System.currentTimeMillis()).put("nonce", "nonce-abcdef0123456789").put("errors", new JSONArray())
                    .toString().getBytes(StandardCharsets.UTF_8);
            String reportText = new String(report, StandardCharsets.UTF_8);
            assertEquals(401, relay.post("/api/diagnostics/heartbeat", reportText, "X-BSV-Signature",
                    DiagnosticsStore.sign(token + "x", report)).statusCode());
            assertEquals(200, relay.post("/api/diagnostics/heartbeat", reportText, "X-BSV-Signature",
                    DiagnosticsStore.sign(diagnosticsToken, report)).statusCode());
            assertEquals(429, relay.post("/api/diagnostics/heartbeat", reportText, "X-BSV-Signature",
                    DiagnosticsStore.sign(diagnosticsToken, report)).statusCode());
            // The accepted report makes the installation appear in the admin diagnostics view.
            assertTrue(relay.get("/api/admin/diagnostics", "Cookie", adminCookie(relay, data)).body().contains(installation));
        }
        assertFalse(DiscordInstallationWebhook.fromEnvironment().enabled());
        // A plain-http loopback address is rejected as a webhook endpoint.
        assertThrows(IllegalArgumentException.class, () -> DiscordInstallationWebhook.validateEndpoint("http://127.0.0.1/api/webhooks/1/x"));
    }

    @Test
    void downloadsServeTheJarAndChecksumsUnderTheirNames() throws Exception {
        // Served files are read from public-downloads inside the data directory.
        Path downloads = Files.createDirectories(data.resolve("public-downloads"));
        byte[] jar = "jar bytes".getBytes(StandardCharsets.UTF_8);
        // The lowercase hex SHA-256 of the jar bytes.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data))) {
            String version = new JSONObject(relay.get("/api/version").body()).getString("version");
            String name = "BedrockSimpleVoice-Relay-" + version + ".jar";
            // The versioned name gives 404 until the jar is written.
            assertEquals(404, relay.get("/downloads/" + name).statusCode());
            Files.write(downloads.resolve(name), jar);
            // The checksum file uses the "hash, two spaces, name" line format.
            Files.writeString(downloads.resolve(name + ".sha256"), hash + "  " + name + "\n");
            assertArrayEquals(jar, relay.getBytes("/downloads/" + name).body());
            assertArrayEquals(jar, relay.getBytes("/downloads/BedrockSimpleVoice-Relay.jar").body());
            // The unversioned alias serves the same jar, and its checksum line names the alias
            // instead of the versioned file.
            assertEquals(hash + "  BedrockSimpleVoice-Relay.jar\n", relay.get("/downloads/BedrockSimpleVoice-Relay.jar.sha256").body());
            assertEquals(404, relay.get("/downloads/other.jar").statusCode());
            // Names other than the relay jar and its checksum give 404.
            assertEquals(404, relay.get("/downloads/BedrockSimpleVoice-Android.apk").statusCode());
            Files.writeString(downloads.resolve(name + ".sha256"), "not-a-hash");
            // Once the checksum file holds no valid hash, the jar itself is refused with 503.
            assertEquals(503, relay.get("/downloads/" + name).statusCode());
        }
    }
}
