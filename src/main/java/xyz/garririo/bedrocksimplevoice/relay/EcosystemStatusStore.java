/*
 * Stores opt-in installation reports in a SQLite database and serves registration, signed
 * heartbeats and an aggregate summary. register gives each installation a random token once and
 * keeps only the token's SHA-256 hash. heartbeat checks an HMAC-SHA256 of the raw request body,
 * keyed by that same hash, and then records the reported counts. summary counts installations with
 * a recent heartbeat, and cleanup prunes old nonces and silent installations. Each non-private
 * method that uses the shared JDBC connection is synchronized, and heartbeat briefly turns off
 * auto-commit on that connection.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import xyz.garririo.bedrocksimplevoice.common.util.FixedWindowRateLimiter;

final class EcosystemStatusStore implements AutoCloseable {
    static final int MAX_REQUEST_BYTES = 4 * 1024;
    static final Duration MIN_HEARTBEAT_INTERVAL = Duration.ofSeconds(30);
    /**
     * 150 seconds is five times the 30-second minimum heartbeat interval, so an installation stays
     * counted in summary for a while after its last report.
     */
    static final Duration ONLINE_WINDOW = Duration.ofSeconds(150);
    static final Duration TIMESTAMP_TOLERANCE = Duration.ofSeconds(90);
    static final Duration RETENTION = Duration.ofDays(30);
    /**
     * This is longer than the 90-second timestamp tolerance. A nonce first accepted at time t is
     * pruned only after t + 5 min, and that body's timestamp is at most t + 90 s. By then the
     * timestamp is more than 90 s in the past, so a replay after pruning fails the timestamp check
     * instead.
     */
    private static final Duration NONCE_RETENTION = Duration.ofMinutes(5);
    private static final Set<String> PLATFORMS = Set.of(
            "paper", "purpur", "spigot", "folia", "fabric", "velocity", "unknown");
    private static final Set<String> RELAY_MODES = Set.of("managed", "self_hosted", "direct");
    /**
     * A heartbeat must carry exactly these nine keys: rejectUnexpectedFields rules out any others,
     * and the containsAll check rules out any missing one.
     */
    private static final Set<String> HEARTBEAT_FIELDS = Set.of(
            "installationId", "productVersion", "platform", "relayMode",
            "activeServers", "bedrockVoiceUsers", "javaVoiceUsers", "timestamp", "nonce");

    private final Clock clock;
    private final SecureRandom random;
    /**
     * Both limiters are keyed by client address, so registration and heartbeat calls are limited
     * separately.
     */
    private final FixedWindowRateLimiter registrationLimiter = new FixedWindowRateLimiter(
            10, Duration.ofHours(1), 100_000);
    private final FixedWindowRateLimiter heartbeatLimiter = new FixedWindowRateLimiter(
            120, Duration.ofMinutes(1), 100_000);
    /**
     * Not final so that close can clear it; it is null after close and when opening the database
     * failed.
     */
    private Connection connection;

    EcosystemStatusStore(Path dataDirectory) throws IOException {
        this(dataDirectory, Clock.systemUTC(), new SecureRandom());
    }

    /**
     * Opens or creates ecosystem-status.db inside the data directory. Tables and indexes are
     * created only if absent, so reopening the same directory keeps existing rows. WAL journaling,
     * synchronous=NORMAL and a 5000 ms busy timeout are set before the schema statements run.
     */
    EcosystemStatusStore(Path dataDirectory, Clock clock, SecureRandom random) throws IOException {
        this.clock = clock;
        this.random = random;
        Files.createDirectories(dataDirectory);
        try {
            connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + dataDirectory.resolve("ecosystem-status.db").toAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
                statement.execute("PRAGMA busy_timeout=5000");
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS ecosystem_installations (
                            installation_id TEXT PRIMARY KEY,
                            token_hash BLOB NOT NULL,
                            created_at INTEGER NOT NULL,
                            last_heartbeat_at INTEGER,
                            product_version TEXT NOT NULL DEFAULT '',
                            platform TEXT NOT NULL DEFAULT 'unknown',
                            relay_mode TEXT NOT NULL DEFAULT 'self_hosted',
                            active_servers INTEGER NOT NULL DEFAULT 0,
                            bedrock_voice_users INTEGER NOT NULL DEFAULT 0,
                            java_voice_users INTEGER NOT NULL DEFAULT 0
                        )
                        """);
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS ecosystem_nonces (
                            installation_id TEXT NOT NULL,
                            nonce TEXT NOT NULL,
                            received_at INTEGER NOT NULL,
                            PRIMARY KEY (installation_id, nonce),
                            FOREIGN KEY (installation_id) REFERENCES ecosystem_installations(installation_id)
                                ON DELETE CASCADE
                        )
                        """);
                statement.execute("""
                        CREATE INDEX IF NOT EXISTS ecosystem_installations_heartbeat_idx
                        ON ecosystem_installations(last_heartbeat_at)
                        """);
                statement.execute("""
                        CREATE INDEX IF NOT EXISTS ecosystem_nonces_received_idx
                        ON ecosystem_nonces(received_at)
                        """);
            }
        } catch (SQLException failure) {
            // close tolerates a null connection, so this also handles getConnection itself
            // failing.
            close();
            throw new IOException("Could not initialize ecosystem status storage.", failure);
        }
    }

    /**
     * Creates a row for a new installation ID and returns its token. The plain token appears only
     * in this response, because the table holds just its hash. The rate limit is charged before
     * the body is parsed, so malformed requests still count against the client address.
     */
    synchronized JSONObject register(JSONObject body, String clientAddress) throws ApiException {
        if (!registrationLimiter.allow(clientAddress)) {
            throw new ApiException(429, "rate_limited");
        }
        // The ID is parsed before the field check, so a body with both a bad ID and an extra key
        // reports invalid_installation_id.
        UUID installationId = installationId(body);
        rejectUnexpectedFields(body, Set.of("installationId"));
        long now = clock.millis();
        // 32 random bytes in unpadded URL-safe Base64 give a 43-character token.
        String token = randomToken(32);
        byte[] tokenHash = sha256(token);
        // last_heartbeat_at starts as NULL. This lets the first heartbeat skip the
        // minimum-interval check and keeps the row out of summary until it reports.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO ecosystem_installations (
                    installation_id, token_hash, created_at, last_heartbeat_at
                ) VALUES (?, ?, ?, NULL)
                """)) {
            statement.setString(1, installationId.toString());
            statement.setBytes(2, tokenHash);
            statement.setLong(3, now);
            statement.executeUpdate();
        } catch (SQLException failure) {
            // A second registration of the same ID violates the primary key. That conflict is
            // recognised only by the driver's message text; any other SQL failure becomes 503.
            if (failure.getMessage() != null && failure.getMessage().contains("UNIQUE constraint")) {
                throw new ApiException(HttpURLConnection.HTTP_CONFLICT, "already_registered");
            }
            throw new ApiException(HttpURLConnection.HTTP_UNAVAILABLE, "storage_unavailable");
        }
        return new JSONObject()
                .put("installationId", installationId.toString())
                .put("token", token)
                .put("signature", "hmac-sha256-token-hash")
                .put("minimumIntervalSeconds", MIN_HEARTBEAT_INTERVAL.toSeconds());
    }

    /**
     * Validates a heartbeat, verifies its signature and stores the reported values. Checks run in
     * order: rate limit, field set and ranges, timestamp, nonce format, database lookup, HMAC and
     * minimum interval; only a request that passes all of them writes anything. The HMAC is
     * computed over rawBody, so rawBody must be the exact bytes the client signed, not a
     * re-serialization of body.
     */
    synchronized void heartbeat(byte[] rawBody, JSONObject body, String signature, String clientAddress)
            throws ApiException {
        if (!heartbeatLimiter.allow(clientAddress)) {
            throw new ApiException(429, "rate_limited");
        }
        rejectUnexpectedFields(body, HEARTBEAT_FIELDS);
        if (!body.keySet().containsAll(HEARTBEAT_FIELDS)) {
            throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "missing_field");
        }
        UUID installationId = installationId(body);
        String productVersion = boundedText(body, "productVersion", 1, 32);
        String platform = enumValue(body, "platform", PLATFORMS);
        String relayMode = enumValue(body, "relayMode", RELAY_MODES);
        int activeServers = boundedCount(body, "activeServers", 100);
        int bedrockUsers = boundedCount(body, "bedrockVoiceUsers", 10_000);
        int javaUsers = boundedCount(body, "javaVoiceUsers", 10_000);
        // A missing timestamp, or one that cannot be read as a number, yields the Long.MIN_VALUE
        // sentinel rejected below.
        long timestamp = body.optLong("timestamp", Long.MIN_VALUE);
        long now = clock.millis();
        long timestampWindow = TIMESTAMP_TOLERANCE.toMillis();
        // Accepts timestamps within 90 s on either side of now. For example, with now = 1,000,000
        // ms, values from 910,000 to 1,090,000 pass and 909,999 fails.
        if (timestamp == Long.MIN_VALUE || timestamp < now - timestampWindow
                || timestamp > now + timestampWindow) {
            throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_timestamp");
        }
        // The nonce must be 16 to 128 characters after trimming, using only letters, digits,
        // underscore and hyphen.
        String nonce = boundedText(body, "nonce", 16, 128);
        if (!nonce.matches("[A-Za-z0-9_-]+")) {
            throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_nonce");
        }
        Registration registration = registration(installationId);
        if (registration == null) {
            throw new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, "unknown_installation");
        }
        byte[] suppliedSignature;
        try {
            // A missing header becomes an empty string. That parses to an empty array, which then
            // fails the comparison below as invalid_signature.
            suppliedSignature = HexFormat.of().parseHex(signature == null ? "" : signature.trim());
        } catch (IllegalArgumentException invalid) {
            throw new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, "invalid_signature");
        }
        // The stored token hash is the HMAC key, so verification works without the token itself
        // being kept.
        byte[] expectedSignature = hmac(registration.tokenHash(), rawBody);
        // isEqual also returns false when the lengths differ, for example for a truncated
        // signature.
        if (!MessageDigest.isEqual(expectedSignature, suppliedSignature)) {
            throw new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, "invalid_signature");
        }
        // A first heartbeat has no previous time and always passes this check. Otherwise, reports
        // closer than 30 s apart get 429: last at 100,000 and now at 125,000 is rejected.
        if (registration.lastHeartbeatAt() != null
                && now - registration.lastHeartbeatAt() < MIN_HEARTBEAT_INTERVAL.toMillis()) {
            throw new ApiException(429, "heartbeat_too_frequent");
        }
        try {
            // The nonce insert and the row update share one transaction, so if the update fails
            // the nonce is rolled back with it.
            connection.setAutoCommit(false);
            // The (installation_id, nonce) primary key makes a reused nonce fail here, before the
            // row update runs.
            try (PreparedStatement nonceInsert = connection.prepareStatement("""
                    INSERT INTO ecosystem_nonces (installation_id, nonce, received_at)
                    VALUES (?, ?, ?)
                    """)) {
                nonceInsert.setString(1, installationId.toString());
                nonceInsert.setString(2, nonce);
                nonceInsert.setLong(3, now);
                nonceInsert.executeUpdate();
            }
            try (PreparedStatement update = connection.prepareStatement("""
                    UPDATE ecosystem_installations
                    SET last_heartbeat_at = ?, product_version = ?, platform = ?, relay_mode = ?,
                        active_servers = ?, bedrock_voice_users = ?, java_voice_users = ?
                    WHERE installation_id = ?
                    """)) {
                update.setLong(1, now);
                update.setString(2, productVersion);
                update.setString(3, platform);
                update.setString(4, relayMode);
                update.setInt(5, activeServers);
                update.setInt(6, bedrockUsers);
                update.setInt(7, javaUsers);
                update.setString(8, installationId.toString());
                update.executeUpdate();
            }
            connection.commit();
        } catch (SQLException failure) {
            rollbackQuietly();
            // A duplicate nonce appears as a UNIQUE constraint error and is reported as a replay;
            // any other failure is reported as storage being unavailable.
            if (failure.getMessage() != null && failure.getMessage().contains("UNIQUE constraint")) {
                throw new ApiException(HttpURLConnection.HTTP_CONFLICT, "nonce_replayed");
            }
            throw new ApiException(HttpURLConnection.HTTP_UNAVAILABLE, "storage_unavailable");
        } finally {
            // Restores auto-commit on every path, so the statements in register and cleanup commit
            // on their own afterwards.
            setAutoCommitQuietly(true);
        }
    }

    /**
     * Aggregates installations whose last heartbeat falls within the online window. It counts rows
     * per relay mode and per platform, and sums the reported Bedrock and Java voice users. Rows
     * that never sent a heartbeat have a NULL time, which never satisfies >=, so they are
     * excluded.
     */
    synchronized JSONObject summary() throws ApiException {
        long cutoff = clock.millis() - ONLINE_WINDOW.toMillis();
        JSONObject platforms = new JSONObject();
        int reporting = 0;
        int managed = 0;
        int selfHosted = 0;
        int direct = 0;
        int voiceUsers = 0;
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT platform, relay_mode, bedrock_voice_users, java_voice_users
                FROM ecosystem_installations
                WHERE last_heartbeat_at >= ?
                """)) {
            statement.setLong(1, cutoff);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    reporting++;
                    String mode = result.getString("relay_mode");
                    if ("managed".equals(mode)) managed++;
                    if ("self_hosted".equals(mode)) selfHosted++;
                    if ("direct".equals(mode)) direct++;
                    // Each row adds both of its user counts; a row reporting 3 Bedrock and 5 Java
                    // users adds 8.
                    voiceUsers += result.getInt("bedrock_voice_users") + result.getInt("java_voice_users");
                    String platform = result.getString("platform");
                    // Builds a map from platform name to count: two paper rows and one velocity
                    // row give {"paper":2,"velocity":1}.
                    platforms.put(platform, platforms.optInt(platform, 0) + 1);
                }
            }
        } catch (SQLException failure) {
            throw new ApiException(HttpURLConnection.HTTP_UNAVAILABLE, "storage_unavailable");
        }
        return new JSONObject()
                .put("managedInstallations", managed)
                .put("selfHostedRelays", selfHosted)
                .put("directInstallations", direct)
                .put("reportingInstallations", reporting)
                .put("reportedVoiceUsers", voiceUsers)
                .put("reportingIsOptIn", true)
                .put("platforms", platforms);
    }

    /**
     * Deletes nonces older than 5 minutes and installations silent for 30 days. Silence is
     * measured from the last heartbeat or, if none ever arrived, from registration through
     * COALESCE. Failures are logged with only the exception class name and are not rethrown.
     */
    synchronized void cleanup() {
        long now = clock.millis();
        try (PreparedStatement nonces = connection.prepareStatement(
                "DELETE FROM ecosystem_nonces WHERE received_at < ?");
             PreparedStatement installations = connection.prepareStatement("""
                     DELETE FROM ecosystem_installations
                     WHERE COALESCE(last_heartbeat_at, created_at) < ?
                     """)) {
            nonces.setLong(1, now - NONCE_RETENTION.toMillis());
            nonces.executeUpdate();
            installations.setLong(1, now - RETENTION.toMillis());
            installations.executeUpdate();
        } catch (SQLException failure) {
            RelayLog.error("ecosystem_cleanup_failed", "reason", failure.getClass().getSimpleName());
        }
    }

    /**
     * Loads the token hash and last heartbeat time for one installation, or returns null when the
     * ID is not registered.
     */
    private Registration registration(UUID installationId) throws ApiException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT token_hash, last_heartbeat_at
                FROM ecosystem_installations
                WHERE installation_id = ?
                """)) {
            statement.setString(1, installationId.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return null;
                // getObject is checked first because getLong reports SQL NULL as 0, which would
                // read as a heartbeat at epoch time.
                return new Registration(
                        result.getBytes("token_hash"),
                        result.getObject("last_heartbeat_at") == null
                                ? null
                                : result.getLong("last_heartbeat_at"));
            }
        } catch (SQLException failure) {
            throw new ApiException(HttpURLConnection.HTTP_UNAVAILABLE, "storage_unavailable");
        }
    }

    /**
     * A missing key becomes an empty string, and any value that UUID.fromString rejects becomes a
     * 400 invalid_installation_id.
     */
    private UUID installationId(JSONObject body) throws ApiException {
        try {
            return UUID.fromString(body.optString("installationId", ""));
        } catch (RuntimeException invalid) {
            throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_installation_id");
        }
    }

    /**
     * Fails when body has any key outside allowed; missing keys are not checked here.
     */
    private static void rejectUnexpectedFields(JSONObject body, Set<String> allowed) throws ApiException {
        if (!allowed.containsAll(body.keySet())) {
            throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "unexpected_field");
        }
    }

    /**
     * The value is trimmed before measuring, so surrounding whitespace neither counts toward the
     * limits nor is stored. A missing field becomes empty and fails any min of 1 or more.
     */
    private static String boundedText(JSONObject body, String field, int min, int max) throws ApiException {
        String value = body.optString(field, "").trim();
        if (value.length() < min || value.length() > max) {
            throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_" + camelToSnake(field));
        }
        return value;
    }

    private static String enumValue(JSONObject body, String field, Set<String> allowed) throws ApiException {
        String value = boundedText(body, field, 1, 32);
        if (!allowed.contains(value)) {
            throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_" + camelToSnake(field));
        }
        return value;
    }

    /**
     * Accepts only JSON numbers, not numeric strings. The doubleValue comparison rejects
     * fractions: 3.5 has longValue 3 and doubleValue 3.5 and fails, while 3 and 3.0 pass. Any
     * value from 0 to max fits in an int, so the cast is exact.
     */
    private static int boundedCount(JSONObject body, String field, int max) throws ApiException {
        Object raw = body.opt(field);
        if (!(raw instanceof Number number)) {
            throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_" + camelToSnake(field));
        }
        long value = number.longValue();
        if (value < 0 || value > max || number.doubleValue() != value) {
            throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid_" + camelToSnake(field));
        }
        return (int) value;
    }

    /**
     * Inserts an underscore at each lowercase-to-uppercase boundary and then lowercases. For
     * example, bedrockVoiceUsers becomes bedrock_voice_users, which gives error codes like
     * invalid_bedrock_voice_users.
     */
    private static String camelToSnake(String value) {
        return value.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    private String randomToken(int size) {
        byte[] value = new byte[size];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * Gives the HMAC key a client derives from its token: the same SHA-256 hash that register
     * stores.
     */
    static byte[] signatureKey(String token) {
        return sha256(token);
    }

    /**
     * Produces the lowercase hex signature that heartbeat expects for a given token and exact body
     * bytes.
     */
    static String sign(String token, byte[] body) {
        return HexFormat.of().formatHex(hmac(signatureKey(token), body));
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private static byte[] hmac(byte[] key, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(body);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException("HmacSHA256 unavailable", impossible);
        }
    }

    /**
     * Errors are ignored so that the original SQLException still decides which ApiException is
     * thrown.
     */
    private void rollbackQuietly() {
        try { connection.rollback(); } catch (SQLException ignored) { }
    }

    private void setAutoCommitQuietly(boolean value) {
        try { connection.setAutoCommit(value); } catch (SQLException ignored) { }
    }

    /**
     * A second call finds connection null and does nothing.
     */
    @Override
    public synchronized void close() {
        if (connection != null) {
            try { connection.close(); } catch (SQLException ignored) { }
            connection = null;
        }
    }

    /**
     * lastHeartbeatAt is a boxed Long so that null can mean no heartbeat yet.
     */
    private record Registration(byte[] tokenHash, Long lastHeartbeatAt) { }

    /**
     * Carries an HTTP status and a short machine-readable code; the code is also the exception
     * message.
     */
    static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;
        private final String code;

        ApiException(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }

        int status() {
            return status;
        }

        String code() {
            return code;
        }
    }
}
