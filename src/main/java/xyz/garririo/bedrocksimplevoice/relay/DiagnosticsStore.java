/*
 * Stores and serves anonymous diagnostic reports from plugin installations in a local SQLite
 * database, behind a small JSON API. An installation first calls register, which issues a random
 * token and keeps only its SHA-256 hash. Later heartbeats must carry an HMAC-SHA256 of the raw
 * body keyed by that hash, a fresh nonce and a recent timestamp; an accepted heartbeat updates the
 * installation row, error counters and the permanent installation count in one transaction.
 * dashboard, errorRows, errorIncreases and relayMetricsByInstallation read that data back, and
 * cleanup prunes rows past retention. The entry points are synchronized on the store, so they
 * share one JDBC connection, one autocommit state and one cached dashboard.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.io.IOException;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.garririo.bedrocksimplevoice.common.util.FixedWindowRateLimiter;

/**
 * Owns the SQLite connection until close; every query and transaction in this class runs on it.
 */
final class DiagnosticsStore implements AutoCloseable {
    /**
     * Request size cap in bytes (16 KiB), visible to code in the same package.
     */
    static final int MAX_REQUEST_BYTES = 16_384;
    /**
     * A heartbeat sooner than 30 seconds after the last accepted one gets 429
     * heartbeat_too_frequent; register also returns this value as minimumIntervalSeconds so
     * clients can pace themselves.
     */
    static final Duration MIN_HEARTBEAT_INTERVAL = Duration.ofSeconds(30);
    /**
     * An installation counts as online while its last heartbeat is at most 150 seconds old, which
     * is five minimum heartbeat intervals.
     */
    static final Duration ONLINE_WINDOW = Duration.ofSeconds(150);
    /**
     * Accepted clock skew in either direction for the heartbeat timestamp, and the future-side
     * limit for an error's lastSeen.
     */
    static final Duration TIMESTAMP_TOLERANCE = Duration.ofSeconds(90);
    /**
     * Cutoff for installations, error rows and error samples in cleanup, for the dashboard's row
     * filter, and for the oldest lastSeen an error event may carry.
     */
    static final Duration RETENTION = Duration.ofDays(30);
    /**
     * A heartbeat is accepted only while now is within 90 seconds of its timestamp, so a stored
     * nonce can matter for at most about 180 seconds after receipt; five minutes covers that
     * window before cleanup drops it.
     */
    private static final Duration NONCE_RETENTION = Duration.ofMinutes(5);
    /**
     * Exact, case-sensitive values accepted for platform after trimming.
     */
    private static final Set<String> PLATFORMS = Set.of("paper", "purpur", "spigot", "folia", "fabric", "velocity", "unknown");
    /**
     * Exact values accepted for relayMode after trimming.
     */
    private static final Set<String> RELAY_MODES = Set.of("managed", "self_hosted", "direct");
    /**
     * Every key a heartbeat body may carry; any other key fails the whole request with
     * unexpected_field.
     */
    private static final Set<String> HEARTBEAT_FIELDS = Set.of(
        "installationId",
        "processId",
        "productVersion",
        "platform",
        "relayMode",
        "activeServers",
        "onlinePlayers",
        "bedrockVoiceUsers",
        "javaVoiceUsers",
        "timestamp",
        "nonce",
        "errors",
        "relayServerId",
        "bedrockOnlinePlayers",
        "onlinePlayersPeak",
        "bedrockVoicePeak",
        "relayVersion",
        "relayBuild",
        "bedrockMetricsAvailable",
        "browserVoiceUsers"
    );
    /**
     * Keys that must be present; the other allowed keys are optional and get defaults in
     * heartbeat.
     */
    private static final Set<String> REQUIRED_HEARTBEAT_FIELDS = Set.of(
        "installationId",
        "processId",
        "productVersion",
        "platform",
        "relayMode",
        "activeServers",
        "onlinePlayers",
        "bedrockVoiceUsers",
        "javaVoiceUsers",
        "timestamp",
        "nonce",
        "errors"
    );
    /**
     * A notification claim older than this is treated as abandoned, so
     * claimNewInstallationNotification may hand the same installation out again.
     */
    private static final Duration NOTIFICATION_CLAIM_TIMEOUT =
        Duration.ofMinutes(2);

    /**
     * Source of every timestamp stored or compared here, all in epoch milliseconds.
     */
    private final Clock clock;
    /**
     * Supplies the bytes of each registration token.
     */
    private final SecureRandom random;
    /**
     * Keyed by client address in register; a refused request becomes 429 rate_limited before the
     * body is looked at.
     */
    private final FixedWindowRateLimiter registrationLimiter =
        new FixedWindowRateLimiter(10, Duration.ofHours(1), 100_000);
    /**
     * Separate limiter for heartbeats, also keyed by client address, so registration and heartbeat
     * budgets do not share counts.
     */
    private final FixedWindowRateLimiter heartbeatLimiter =
        new FixedWindowRateLimiter(120, Duration.ofMinutes(1), 100_000);
    /**
     * Single connection for the whole store; transactions switch its autocommit off and back on,
     * which relies on the synchronized methods never overlapping.
     */
    private Connection connection;
    /**
     * Last dashboard result, returned as is until dashboardCachedUntil; register, heartbeat and
     * cleanup set it to null so the next read rebuilds it.
     */
    private JSONObject cachedDashboard;
    /**
     * Epoch millisecond after which cachedDashboard is rebuilt even if no write cleared it.
     */
    private long dashboardCachedUntil;

    /**
     * Uses the UTC system clock and a new SecureRandom for production use.
     */
    DiagnosticsStore(Path dataDirectory) throws IOException {
        this(dataDirectory, Clock.systemUTC(), new SecureRandom());
    }

    /**
     * Opens or creates diagnostics.db in the given directory and brings the schema up to date; any
     * SQL failure closes what was opened and surfaces as an IOException.
     */
    DiagnosticsStore(Path dataDirectory, Clock clock, SecureRandom random) throws IOException {
        this.clock = clock;
        this.random = random;
        // SQLite creates the database file but not missing parent directories, so they are created
        // first.
        Files.createDirectories(dataDirectory);
        try {
            this.connection = DriverManager.getConnection(
                "jdbc:sqlite:" + dataDirectory.resolve("diagnostics.db").toAbsolutePath()
            );
            try (Statement statement = connection.createStatement()) {
                // WAL lets readers such as dashboard proceed while a write is in progress, and the
                // busy timeout makes a locked database wait up to 5000 ms instead of failing at
                // once.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
                statement.execute("PRAGMA busy_timeout=5000");
                // SQLite enforces foreign keys only when this is set on the connection; the ON
                // DELETE CASCADE clauses below depend on it when cleanup deletes installations.
                statement.execute("PRAGMA foreign_keys=ON");
                statement.execute("""
                    CREATE TABLE IF NOT EXISTS diagnostic_installations (
                        installation_id TEXT PRIMARY KEY,
                        token_hash BLOB NOT NULL,
                        created_at INTEGER NOT NULL,
                        last_heartbeat_at INTEGER,
                        process_id TEXT,
                        product_version TEXT NOT NULL DEFAULT '',
                        platform TEXT NOT NULL DEFAULT 'unknown',
                        relay_mode TEXT NOT NULL DEFAULT 'direct',
                        active_servers INTEGER NOT NULL DEFAULT 0,
                        online_players INTEGER NOT NULL DEFAULT 0,
                        bedrock_voice_users INTEGER NOT NULL DEFAULT 0,
                        java_voice_users INTEGER NOT NULL DEFAULT 0,
                        relay_server_id TEXT NOT NULL DEFAULT '',
                        notification_pending INTEGER NOT NULL DEFAULT 0,
                        notification_claimed_at INTEGER
                    )
                    """);
                // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so each column is
                // checked and added separately; on a freshly created table the first three already
                // exist and nothing happens.
                ensureColumn(connection, "diagnostic_installations", "relay_server_id", "TEXT NOT NULL DEFAULT ''");
                ensureColumn(connection, "diagnostic_installations", "notification_pending", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(connection, "diagnostic_installations", "notification_claimed_at", "INTEGER");
                ensureColumn(connection, "diagnostic_installations", "bedrock_online_players", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(connection, "diagnostic_installations", "online_players_peak", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(connection, "diagnostic_installations", "bedrock_voice_peak", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(connection, "diagnostic_installations", "browser_voice_users", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(connection, "diagnostic_installations", "bedrock_metrics_available", "INTEGER NOT NULL DEFAULT 0");
                ensureColumn(connection, "diagnostic_installations", "relay_version", "TEXT NOT NULL DEFAULT 'unknown'");
                ensureColumn(connection, "diagnostic_installations", "relay_build", "TEXT NOT NULL DEFAULT 'unknown'");
                // The composite primary key makes a repeated nonce for the same installation fail
                // with a UNIQUE constraint error, which heartbeat turns into 409 nonce_replayed.
                statement.execute("""
                    CREATE TABLE IF NOT EXISTS diagnostic_nonces (
                        installation_id TEXT NOT NULL,
                        nonce TEXT NOT NULL,
                        received_at INTEGER NOT NULL,
                        PRIMARY KEY (installation_id, nonce),
                        FOREIGN KEY (installation_id) REFERENCES diagnostic_installations(installation_id)
                            ON DELETE CASCADE
                    )
                    """);
                // Counters are kept per installation, per process and per fingerprint, so a
                // restarted process (new processId) starts its own row instead of overwriting the
                // old one.
                statement.execute("""
                    CREATE TABLE IF NOT EXISTS diagnostic_errors (
                        installation_id TEXT NOT NULL,
                        process_id TEXT NOT NULL,
                        fingerprint TEXT NOT NULL,
                        component TEXT NOT NULL,
                        operation TEXT NOT NULL,
                        exception_type TEXT NOT NULL,
                        occurrences INTEGER NOT NULL,
                        first_seen_at INTEGER NOT NULL,
                        last_seen_at INTEGER NOT NULL,
                        PRIMARY KEY (installation_id, process_id, fingerprint),
                        FOREIGN KEY (installation_id) REFERENCES diagnostic_installations(installation_id)
                            ON DELETE CASCADE
                    )
                    """);
                statement.execute(
                    "CREATE INDEX IF NOT EXISTS diagnostic_heartbeat_idx " +
                        "ON diagnostic_installations(last_heartbeat_at)"
                );
                statement.execute(
                    "CREATE INDEX IF NOT EXISTS diagnostic_errors_recent_idx " +
                        "ON diagnostic_errors(last_seen_at)"
                );
                statement.execute(
                    "CREATE INDEX IF NOT EXISTS diagnostic_nonces_received_idx " +
                        "ON diagnostic_nonces(received_at)"
                );
                // One row per observed counter increase; two increases for the same key in the
                // same millisecond collide on observed_at and are added together by the ON
                // CONFLICT clause in upsertErrors.
                statement.execute("CREATE TABLE IF NOT EXISTS diagnostic_error_samples (installation_id TEXT NOT NULL, process_id TEXT NOT NULL, fingerprint TEXT NOT NULL, observed_at INTEGER NOT NULL, delta INTEGER NOT NULL, PRIMARY KEY(installation_id,process_id,fingerprint,observed_at), FOREIGN KEY(installation_id) REFERENCES diagnostic_installations(installation_id) ON DELETE CASCADE)");
                statement.execute("CREATE INDEX IF NOT EXISTS diagnostic_error_samples_time ON diagnostic_error_samples(observed_at)");
                // Version and platform of the reporting installation are copied onto each error
                // row so errorRows and recentErrors can group by them.
                ensureColumn(connection, "diagnostic_errors", "product_version", "TEXT NOT NULL DEFAULT 'unknown'");
                ensureColumn(connection, "diagnostic_errors", "platform", "TEXT NOT NULL DEFAULT 'unknown'");
            }
            // Runs after the schema is in place because the backfill reads
            // diagnostic_installations.
            initializeLifetimeCounter();
        } catch (SQLException failure) {
            // Releases a partly opened connection; close also copes with getConnection having
            // failed and left connection null.
            close();
            throw new IOException("Could not initialize diagnostic reporting storage.", failure);
        }
    }

    /**
     * Creates a new installation row with notification_pending set to 1, so
     * claimNewInstallationNotification can later pick it up. The token is returned only here; the
     * row keeps its SHA-256, which is also the HMAC key heartbeat checks against. A second
     * registration of the same id gives 409 already_registered, and any other storage error gives
     * 503.
     */
    synchronized JSONObject register(JSONObject body, String clientAddress) throws ApiException {
        if (!registrationLimiter.allow(clientAddress)) {
            throw new ApiException(429, "rate_limited");
        }
        // An empty body passes this check and then fails in uuid with invalid_installationId.
        rejectUnexpectedFields(body, Set.of("installationId"));
        UUID installationId = uuid(body, "installationId");
        long now = clock.millis();
        // 32 random bytes encode to 43 URL-safe base64 characters without padding.
        String token = randomToken(32);
        try (PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO diagnostic_installations (
                installation_id, token_hash, created_at, notification_pending
            ) VALUES (?, ?, ?, 1)
            """)) {
            statement.setString(1, installationId.toString());
            statement.setBytes(2, sha256(token));
            statement.setLong(3, now);
            statement.executeUpdate();
            // A new installation changes dashboard output, so the cached copy is dropped.
            cachedDashboard = null;
        } catch (SQLException failure) {
            // The duplicate case is recognised from the driver's error text, since the primary key
            // on installation_id is the only unique key this insert can hit.
            if (failure.getMessage() != null && failure.getMessage().contains("UNIQUE constraint")) {
                throw new ApiException(409, "already_registered");
            }
            throw new ApiException(503, "storage_unavailable");
        }
        // The signature field names the scheme clients must use: HMAC-SHA256 keyed by the hash of
        // the token, as computed by sign.
        return new JSONObject()
            .put("installationId", installationId.toString())
            .put("token", token)
            .put("signature", "hmac-sha256-token-hash")
            .put("minimumIntervalSeconds", MIN_HEARTBEAT_INTERVAL.toSeconds());
    }

    /**
     * Validates the whole request before touching storage, then looks up the installation, checks
     * the HMAC of rawBody and the heartbeat interval, validates error events, and only then
     * writes. rawBody must be the exact bytes that were parsed into body, since the signature is
     * computed over those bytes, not over the parsed JSON. Errors carry HTTP-like status codes:
     * 400 for bad input, 401 for unknown installation or bad signature, 409 for a replayed nonce,
     * 429 for rate or frequency limits and 503 for storage failures.
     */
    synchronized void heartbeat(byte[] rawBody, JSONObject body, String signature, String clientAddress) throws ApiException {
        if (!heartbeatLimiter.allow(clientAddress)) {
            throw new ApiException(429, "rate_limited");
        }
        rejectUnexpectedFields(body, HEARTBEAT_FIELDS);
        // rejectUnexpectedFields only refuses extra keys, so presence of the required ones is
        // checked here.
        if (!body.keySet().containsAll(REQUIRED_HEARTBEAT_FIELDS))
            throw new ApiException(400, "missing_field");
        UUID installationId = uuid(body, "installationId");
        UUID processId = uuid(body, "processId");
        String productVersion = boundedText(body, "productVersion", 1, 32);
        String platform = enumValue(body, "platform", PLATFORMS);
        String relayMode = enumValue(body, "relayMode", RELAY_MODES);
        // Yields an empty string when relayServerId is absent or JSON null.
        String relayServerId = optionalUuid(body, "relayServerId");
        int activeServers = boundedCount(body, "activeServers", 100);
        int onlinePlayers = boundedCount(body, "onlinePlayers", 100_000);
        int bedrockUsers = boundedCount(body, "bedrockVoiceUsers", 10_000);
        int javaUsers = boundedCount(body, "javaVoiceUsers", 10_000);
        // If present, the flag must be a real JSON boolean; a string such as "true" is refused.
        if (body.has("bedrockMetricsAvailable") && !(body.opt("bedrockMetricsAvailable") instanceof Boolean)) throw new ApiException(400, "invalid_bedrock_metrics_flag");
        // Without an explicit flag, Bedrock metrics count as available only if all three Bedrock
        // fields are sent. For example, a body with bedrockOnlinePlayers and onlinePlayersPeak but
        // no bedrockVoicePeak gets false, and its bedrockOnlinePlayers is then stored as 0 without
        // being validated.
        boolean bedrockMetricsAvailable = body.optBoolean("bedrockMetricsAvailable", body.has("bedrockOnlinePlayers") && body.has("onlinePlayersPeak") && body.has("bedrockVoicePeak"));
        int bedrockOnlinePlayers = bedrockMetricsAvailable ? boundedCount(body, "bedrockOnlinePlayers", 100_000) : 0;
        // Missing peak values fall back to the current counts, so the consistency check below
        // still holds for older payloads.
        int onlinePlayersPeak = body.has("onlinePlayersPeak") ? boundedCount(body, "onlinePlayersPeak", 100_000) : onlinePlayers;
        int bedrockVoicePeak = body.has("bedrockVoicePeak") ? boundedCount(body, "bedrockVoicePeak", 10_000) : bedrockUsers;
        // When browserVoiceUsers is absent, the Bedrock voice user count is used in its place.
        int browserVoiceUsers = body.has("browserVoiceUsers") ? boundedCount(body, "browserVoiceUsers", 10_000) : bedrockUsers;
        String relayVersion = body.has("relayVersion") ? boundedText(body, "relayVersion", 1, 64) : "unknown";
        String relayBuild = body.has("relayBuild") ? boundedText(body, "relayBuild", 1, 64) : "unknown";
        // Peaks may not be below current values, and Bedrock players may not exceed all online
        // players. For example, onlinePlayers 10 with onlinePlayersPeak 8 is rejected.
        if (onlinePlayersPeak < onlinePlayers || bedrockOnlinePlayers > onlinePlayers || bedrockVoicePeak < bedrockUsers || onlinePlayersPeak < bedrockOnlinePlayers) throw new ApiException(400, "invalid_bedrock_counts");
        // Browser plus Java voice users may be at most five per online player plus five, computed
        // in long. With onlinePlayers 2 the cap is 15, so 10 browser and 6 Java users are
        // rejected.
        if (browserVoiceUsers + javaUsers > onlinePlayers * 5L + 5L) throw new ApiException(400, "unrealistic_voice_count");
        // Long.MIN_VALUE marks a missing timestamp so it fails the range check below.
        long timestamp = body.optLong("timestamp", Long.MIN_VALUE);
        long now = clock.millis();
        long tolerance = TIMESTAMP_TOLERANCE.toMillis();
        // With now at 1,000,000 ms the accepted range is 910,000 to 1,090,000 inclusive.
        if (timestamp == Long.MIN_VALUE || timestamp < now - tolerance || timestamp > now + tolerance) {
            throw new ApiException(400, "invalid_timestamp");
        }
        // Nonces are 16 to 128 characters from the URL-safe base64 alphabet.
        String nonce = boundedText(body, "nonce", 16, 128);
        if (!nonce.matches("[A-Za-z0-9_-]+")) throw new ApiException(400, "invalid_nonce");
        JSONArray errors = body.optJSONArray("errors");
        // errors must be an array of at most 20 entries; an empty array is allowed and records
        // nothing.
        if (errors == null || errors.length() > 20) throw new ApiException(400, "invalid_errors");

        // The installation is looked up only after the body is known to be well formed.
        Registration registration = registration(installationId);
        if (registration == null) throw new ApiException(401, "unknown_installation");
        byte[] suppliedSignature;
        try {
            // A missing signature parses as an empty array and then fails the comparison; non-hex
            // text or an odd length throws here and gives the same 401.
            suppliedSignature = HexFormat.of().parseHex(signature == null ? "" : signature.trim());
        } catch (IllegalArgumentException invalid) {
            throw new ApiException(401, "invalid_signature");
        }
        // The signing key is the SHA-256 of the token, which is what the store keeps.
        if (!MessageDigest.isEqual(hmac(registration.tokenHash(), rawBody), suppliedSignature)) {
            throw new ApiException(401, "invalid_signature");
        }
        // Measured from the last accepted heartbeat: with it at 1,000,000 ms and now at 1,020,000
        // ms, the 20 second gap is under 30 seconds and gives 429. A first heartbeat has null here
        // and passes.
        if (registration.lastHeartbeatAt() != null && now - registration.lastHeartbeatAt() < MIN_HEARTBEAT_INTERVAL.toMillis()) {
            throw new ApiException(429, "heartbeat_too_frequent");
        }
        // All error events are validated, and their fingerprints checked for duplicates, before
        // the transaction starts, so one bad entry rejects the request without writing anything.
        Set<String> fingerprints = new HashSet<>();
        for (int index = 0; index < errors.length(); index++) {
            // validateError refuses a non-object entry first, which keeps getJSONObject on the
            // next line from throwing.
            validateError(errors.optJSONObject(index), now);
            if (!fingerprints.add(errors.getJSONObject(index).getString("fingerprint"))) {
                throw new ApiException(400, "duplicate_error_fingerprint");
            }
        }

        try {
            // The nonce insert runs first inside the transaction, so a replayed nonce aborts
            // before the installation row or error counters change.
            connection.setAutoCommit(false);
            try (PreparedStatement nonceInsert = connection.prepareStatement("""
                INSERT INTO diagnostic_nonces (installation_id, nonce, received_at)
                VALUES (?, ?, ?)
                """)) {
                nonceInsert.setString(1, installationId.toString());
                nonceInsert.setString(2, nonce);
                nonceInsert.setLong(3, now);
                nonceInsert.executeUpdate();
            }
            // Peaks use MAX so the stored value only rises. relay_server_id changes only when the
            // key is sent (parameter 17 is 1); an explicit null then stores an empty string.
            try (PreparedStatement update = connection.prepareStatement("""
                UPDATE diagnostic_installations SET last_heartbeat_at = ?, process_id = ?,
                    product_version = ?, platform = ?, relay_mode = ?, active_servers = ?,
                    online_players = ?, bedrock_voice_users = ?, java_voice_users = ?,
                    browser_voice_users = ?, bedrock_online_players = ?,
                    online_players_peak = MAX(online_players_peak, ?),
                    bedrock_voice_peak = MAX(bedrock_voice_peak, ?),
                    bedrock_metrics_available = ?, relay_version = ?, relay_build = ?,
                    relay_server_id = CASE WHEN ? = 1 THEN ? ELSE relay_server_id END
                WHERE installation_id = ?
                """)) {
                update.setLong(1, now);
                update.setString(2, processId.toString());
                update.setString(3, productVersion);
                update.setString(4, platform);
                update.setString(5, relayMode);
                update.setInt(6, activeServers);
                update.setInt(7, onlinePlayers);
                update.setInt(8, bedrockUsers);
                update.setInt(9, javaUsers);
                update.setInt(10, browserVoiceUsers); update.setInt(11, bedrockOnlinePlayers); update.setInt(12, onlinePlayersPeak); update.setInt(13, bedrockVoicePeak); update.setInt(14, bedrockMetricsAvailable ? 1 : 0); update.setString(15, relayVersion); update.setString(16, relayBuild); update.setInt(17, body.has("relayServerId") ? 1 : 0); update.setString(18, relayServerId); update.setString(19, installationId.toString());
                update.executeUpdate();
            }
            // Must run before commit and inside the same transaction, since it reads the previous
            // occurrences to work out sample deltas before overwriting them.
            upsertErrors(installationId, processId, errors, now, productVersion, platform);
            // Passing now as the first-seen time only matters the first time; INSERT OR IGNORE
            // keeps the earlier row on later heartbeats.
            rememberInstallation(installationId, now);
            connection.commit();
            // The cache is dropped only after a successful commit; a rolled-back heartbeat leaves
            // it valid.
            cachedDashboard = null;
        } catch (SQLException failure) {
            rollbackQuietly();
            // Of the writes above, only the nonce insert lacks a conflict clause on a unique key,
            // so a UNIQUE failure here means the nonce was seen before.
            if (failure.getMessage() != null && failure.getMessage().contains("UNIQUE constraint")) {
                throw new ApiException(409, "nonce_replayed");
            }
            throw new ApiException(503, "storage_unavailable");
        } finally {
            // Autocommit is restored on every path so later single statements, such as those in
            // cleanup, commit on their own.
            setAutoCommitQuietly(true);
        }
    }


    /**
     * Creates the permanent counter tables and, on the first run only, records the tracking start
     * time through INSERT OR IGNORE on the single meta row. It then backfills hashes for
     * installations that have sent at least one heartbeat, using their created_at as first-seen
     * time. Everything runs in one transaction; any failure rolls it back and is rethrown as an
     * SQLException, which the constructor turns into an IOException.
     */
    private void initializeLifetimeCounter() throws SQLException { connection.setAutoCommit(false); try (Statement sql = connection.createStatement()) { sql.execute("""
            CREATE TABLE IF NOT EXISTS diagnostic_installation_lifetime (
                installation_hash TEXT PRIMARY KEY CHECK (length(installation_hash) = 64),
                first_seen_at INTEGER NOT NULL
            )
            """); sql.execute("""
            CREATE TABLE IF NOT EXISTS diagnostic_installation_lifetime_meta (
                singleton INTEGER PRIMARY KEY CHECK (singleton = 1),
                tracking_started_at INTEGER NOT NULL
            )
            """); try (PreparedStatement meta = connection.prepareStatement("INSERT OR IGNORE INTO diagnostic_installation_lifetime_meta VALUES (1, ?)")) { meta.setLong(1, clock.millis()); meta.executeUpdate(); }
            // Only installations with a heartbeat are counted, matching heartbeat, which adds an
            // installation to the counter only once it is accepted.
            try (ResultSet rows = sql.executeQuery("""
            SELECT installation_id, created_at FROM diagnostic_installations
            WHERE last_heartbeat_at IS NOT NULL
            """)) { while (rows.next()) rememberInstallation(UUID.fromString(rows.getString(1)), rows.getLong(2)); } connection.commit(); } catch (SQLException | RuntimeException failure) { rollbackQuietly(); throw new SQLException("Could not initialize the permanent installation counter", failure); } finally { connection.setAutoCommit(true); } }

    // Only a salted hash of the installation id is kept, so the lifetime count survives retention cleanup.
    private void rememberInstallation(UUID installationId, long firstSeenAt) throws SQLException { String hash = HexFormat.of().formatHex(sha256("BSV/diagnostic-installation-counter/v1:" + installationId)); try (PreparedStatement insert = connection.prepareStatement("INSERT OR IGNORE INTO diagnostic_installation_lifetime VALUES (?, ?)")) { insert.setString(1, hash); insert.setLong(2, firstSeenAt); insert.executeUpdate(); } }

    /**
     * Atomically marks a pending installation as claimed and returns its details, or null if it is
     * unknown, already notified, or claimed less than two minutes ago. With now at 1,000,000 ms
     * the stale cutoff is 880,000, so a claim made at 870,000 can be taken over while one made at
     * 900,000 cannot. The returned claimedAt must be handed back to
     * completeNewInstallationNotification.
     */
    synchronized NewInstallation claimNewInstallationNotification(UUID installationId)
            throws ApiException {
        long now = clock.millis();
        long staleClaim = now - NOTIFICATION_CLAIM_TIMEOUT.toMillis();
        try {
            try (PreparedStatement claim = connection.prepareStatement("""
                UPDATE diagnostic_installations SET notification_claimed_at = ?
                WHERE installation_id = ? AND notification_pending = 1
                    AND (notification_claimed_at IS NULL OR notification_claimed_at < ?)
                """)) {
                claim.setLong(1, now);
                claim.setString(2, installationId.toString());
                claim.setLong(3, staleClaim);
                // Exactly one updated row means this call now owns the claim; zero means one of
                // the null cases above.
                if (claim.executeUpdate() != 1) return null;
                try (PreparedStatement details = connection.prepareStatement("""
                SELECT product_version, platform, relay_mode, relay_server_id
                FROM diagnostic_installations WHERE installation_id = ?
                """)) {
                    details.setString(1, installationId.toString());
                    try (ResultSet row = details.executeQuery()) {
                        // If the row cannot be read back, null is returned even though the claim
                        // time was written; the claim then expires after the timeout.
                        if (!row.next()) return null;
                        return new NewInstallation(installationId.toString(),
                                row.getString("product_version"), row.getString("platform"),
                                row.getString("relay_mode"), row.getString("relay_server_id"), now);
                    }
                }
            }
        } catch (SQLException failure) {
            throw new ApiException(503, "storage_unavailable");
        }
    }

    /**
     * Ends a claim: delivered clears the pending flag for good, otherwise only the claim is
     * released so a later claim can retry. Matching on claimed_at means a claim that timed out and
     * was taken over by another caller is left alone. Storage failures are logged and not
     * rethrown, so the caller cannot tell whether the state changed.
     */
    synchronized void completeNewInstallationNotification(NewInstallation installation, boolean delivered) {
        if (installation == null) return;
        try (PreparedStatement update = connection.prepareStatement(delivered
                ? "UPDATE diagnostic_installations SET notification_pending = 0, notification_claimed_at = NULL WHERE installation_id = ? AND notification_claimed_at = ?"
                : "UPDATE diagnostic_installations SET notification_claimed_at = NULL WHERE installation_id = ? AND notification_claimed_at = ?")) {
            update.setString(1, installation.installationId()); update.setLong(2, installation.claimedAt()); update.executeUpdate();
        } catch (SQLException failure) {
            RelayLog.warning("installation_notification_state_failed",
                    "reason", failure.getClass().getSimpleName());
        }
    }

    // Records the increase of each reported counter since the previous heartbeat, then upserts the totals.
    private void upsertErrors(UUID installationId, UUID processId, JSONArray errors, long now, String productVersion, String platform) throws SQLException { try (PreparedStatement previous = connection.prepareStatement("SELECT occurrences FROM diagnostic_errors WHERE installation_id=? AND process_id=? AND fingerprint=?"); PreparedStatement sample = connection.prepareStatement("INSERT INTO diagnostic_error_samples VALUES(?,?,?,?,?) ON CONFLICT(installation_id,process_id,fingerprint,observed_at) DO UPDATE SET delta=delta+excluded.delta")) { for (Object value : errors) { JSONObject error = (JSONObject) value; previous.setString(1, installationId.toString()); previous.setString(2, processId.toString()); previous.setString(3, error.getString("fingerprint")); long old = 0; try (ResultSet row = previous.executeQuery()) { if (row.next()) old = row.getLong(1); } long delta = Math.max(0, error.getLong("count") - old); if (delta == 0) continue; sample.setString(1, installationId.toString()); sample.setString(2, processId.toString()); sample.setString(3, error.getString("fingerprint")); sample.setLong(4, now); sample.setLong(5, delta); sample.addBatch(); } sample.executeBatch(); } try (PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO diagnostic_errors (
                installation_id, process_id, fingerprint, component, operation,
                exception_type, occurrences, first_seen_at, last_seen_at, product_version, platform
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(installation_id, process_id, fingerprint) DO UPDATE SET
                occurrences = MAX(diagnostic_errors.occurrences, excluded.occurrences),
                last_seen_at = MAX(diagnostic_errors.last_seen_at, excluded.last_seen_at)
            """)) { for (int index = 0; index < errors.length(); index++) { JSONObject event = errors.getJSONObject(index); long lastSeen = event.getLong("lastSeen"); statement.setString(1, installationId.toString()); statement.setString(2, processId.toString()); statement.setString(3, event.getString("fingerprint")); statement.setString(4, event.getString("component")); statement.setString(5, event.getString("operation")); statement.setString(6, event.getString("exceptionType")); statement.setInt(7, event.getInt("count")); statement.setLong(8, Math.min(now, lastSeen)); statement.setLong(9, Math.min(now, lastSeen)); statement.setString(10, productVersion); statement.setString(11, platform); statement.addBatch(); } statement.executeBatch(); } }

    /**
     * Rejects an error event unless it has only the six known keys, identifier-shaped names, a
     * fingerprint equal to the SHA-256 hex of "component:operation:exceptionType", a count from 1
     * to 1,000,000 and a lastSeen between 30 days ago and 90 seconds ahead.
     */
    private static void validateError(JSONObject event, long now) throws ApiException {
        if (event == null) throw new ApiException(400, "invalid_error_event");
        Set<String> fields = Set.of(
            "component",
            "operation",
            "exceptionType",
            "fingerprint",
            "count",
            "lastSeen"
        );
        rejectUnexpectedFields(event, fields);
        String component = identifier(event, "component", 48);
        String operation = identifier(event, "operation", 48);
        String exceptionType = identifier(event, "exceptionType", 64);
        // Exactly 64 characters, then lowercase hex only; HexFormat.of() also produces lowercase,
        // so the recomputed value compares directly.
        String fingerprint = boundedText(event, "fingerprint", 64, 64);
        if (!fingerprint.matches("[a-f0-9]{64}") ||
            !fingerprint.equals(DiagnosticFingerprint.calculate(
                component,
                operation,
                exceptionType
            ))) {
            throw new ApiException(400, "invalid_error_fingerprint");
        }
        // boundedCount accepts zero, so events with a count of 0 are refused separately here.
        if (boundedCount(event, "count", 1_000_000) < 1) throw new ApiException(400, "invalid_count");
        long lastSeen = event.optLong("lastSeen", Long.MIN_VALUE);
        // With now at 1,000,000,000 ms, lastSeen must lie between 1,000,000,000 − 2,592,000,000
        // and 1,000,090,000; a missing value is Long.MIN_VALUE and fails.
        if (lastSeen == Long.MIN_VALUE || lastSeen < now - RETENTION.toMillis() ||
            lastSeen > now + TIMESTAMP_TOLERANCE.toMillis()) {
            throw new ApiException(400, "invalid_error_timestamp");
        }
    }

    /**
     * Builds a summary of installations seen within retention, newest heartbeat first and at most
     * 5000, and caches it for five seconds. Offline rows keep their identity, version, peaks and
     * relay details but report zero for live counts. Each row gets up to 20 recent error groups
     * from recentErrors, and the totals add the permanent installation count.
     */
    synchronized JSONObject dashboard() throws ApiException {
        long now = clock.millis();
        // Within the cache window the same object is returned to every caller.
        if (cachedDashboard != null && now < dashboardCachedUntil) return cachedDashboard;
        long retentionCutoff = now - RETENTION.toMillis();
        long onlineCutoff = now - ONLINE_WINDOW.toMillis();
        List<JSONObject> serverRows = new ArrayList<>();
        int onlineServers = 0;
        long totalPlayers = 0;
        long totalVoiceUsers = 0;
        try (PreparedStatement statement = connection.prepareStatement("""
            SELECT installation_id, last_heartbeat_at, product_version, platform, relay_mode,
                active_servers, online_players, bedrock_voice_users, java_voice_users, relay_server_id,
                browser_voice_users, bedrock_online_players, online_players_peak, bedrock_voice_peak,
                bedrock_metrics_available, relay_version, relay_build
            FROM diagnostic_installations
            WHERE COALESCE(last_heartbeat_at, created_at) >= ?
            ORDER BY last_heartbeat_at DESC
            LIMIT 5000
            """)) {
            // Rows are selected by last heartbeat, or by creation time if none arrived yet, so a
            // registration that never sent a heartbeat still shows for 30 days.
            statement.setLong(1, retentionCutoff);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    String id = rows.getString("installation_id");
                    Object lastHeartbeat = rows.getObject("last_heartbeat_at");
                    // A row without any heartbeat gets lastSeen 0 and is therefore offline.
                    long lastSeen = lastHeartbeat == null ? 0 : rows.getLong("last_heartbeat_at");
                    // With now at 1,000,000 ms the online cutoff is 850,000; a heartbeat at
                    // 849,999 counts as offline.
                    boolean online = lastSeen >= onlineCutoff;
                    int players = online ? rows.getInt("online_players") : 0;
                    int bedrock = online ? rows.getInt("bedrock_voice_users") : 0;
                    int browsers = online ? rows.getInt("browser_voice_users") : 0;
                    int javaVoiceUsers = online ? rows.getInt("java_voice_users") : 0;
                    if (online) onlineServers++;
                    totalPlayers += players;
                    // Voice user totals add browser and Java users only; Bedrock voice users are
                    // reported per row but not added again here.
                    totalVoiceUsers += browsers + javaVoiceUsers;
                    // bedrockPlayersWithoutVoice is Bedrock online players minus Bedrock voice
                    // users, clamped at zero, and like the other live fields it is zero when
                    // offline.
                    serverRows.add(new JSONObject()
                        .put("id", id)
                        .put("online", online)
                        .put("lastSeen", lastSeen)
                        .put("productVersion", rows.getString("product_version"))
                        .put("platform", rows.getString("platform"))
                        .put("relayMode", rows.getString("relay_mode"))
                        .put("activeServers", online ? rows.getInt("active_servers") : 0)
                        .put("onlinePlayers", players)
                        .put("bedrockVoiceUsers", bedrock)
                        .put("browserVoiceUsers", browsers)
                        .put("bedrockOnlinePlayers", online ? rows.getInt("bedrock_online_players") : 0)
                        .put("bedrockPlayersWithoutVoice", online ? Math.max(0, rows.getInt("bedrock_online_players") - bedrock) : 0)
                        .put("onlinePlayersPeak", rows.getInt("online_players_peak"))
                        .put("bedrockVoicePeak", rows.getInt("bedrock_voice_peak"))
                        .put("bedrockMetricsAvailable", rows.getInt("bedrock_metrics_available") == 1)
                        .put("relayVersion", rows.getString("relay_version"))
                        .put("relayBuild", rows.getString("relay_build"))
                        .put("javaVoiceUsers", javaVoiceUsers)
                        .put("relayServerId", rows.getString("relay_server_id"))
                        .put("totalVoiceUsers", browsers + javaVoiceUsers));
                }
            }
        } catch (SQLException failure) {
            throw new ApiException(503, "storage_unavailable");
        }
        Map<String, JSONArray> errorsByInstallation;
        long lifetimeTotal; long lifetimeTrackingSince;
        try {
            errorsByInstallation = recentErrors(retentionCutoff);
            // The meta table holds a single row; if it is missing the query returns nothing and
            // the whole dashboard fails with 503.
            try (Statement sql = connection.createStatement();
                 ResultSet totals = sql.executeQuery("""
            SELECT (SELECT COUNT(*) FROM diagnostic_installation_lifetime), tracking_started_at
            FROM diagnostic_installation_lifetime_meta WHERE singleton = 1
            """)) { if (!totals.next()) throw new SQLException("Permanent installation counter is unavailable"); lifetimeTotal = totals.getLong(1); lifetimeTrackingSince = totals.getLong(2); }
        } catch (SQLException failure) { throw new ApiException(503, "storage_unavailable"); }
        JSONArray servers = new JSONArray();
        long errorEvents = 0;
        for (JSONObject server : serverRows) {
            // Installations without recent errors get an empty array so every server row has an
            // errors key.
            JSONArray errors = errorsByInstallation.getOrDefault(server.getString("id"), new JSONArray());
            for (int index = 0; index < errors.length(); index++) {
                // reportedErrors sums occurrences over the at most 20 groups attached to each
                // listed installation, so it can be lower than the stored total.
                errorEvents += errors.getJSONObject(index).getLong("occurrences");
            }
            server.put("errors", errors);
            servers.put(server);
        }
        // truncated is true when exactly 5000 rows came back, meaning more installations may exist
        // than are shown.
        cachedDashboard = new JSONObject()
            .put("updatedAt", now)
            .put("onlineServers", onlineServers)
            .put("onlinePlayers", totalPlayers)
            .put("bedrockMetricsAvailable", serverRows.stream().anyMatch(server -> server.optBoolean("bedrockMetricsAvailable")))
            .put("voiceUsers", totalVoiceUsers)
            .put("reportedErrors", errorEvents)
            .put("lifetimeTotal", lifetimeTotal)
            .put("lifetimeTrackingSince", lifetimeTrackingSince)
            .put("retentionDays", RETENTION.toDays())
            .put("reportingIsEnabledByDefault", true)
            .put("truncated", serverRows.size() == 5000)
            .put("servers", servers);
        // The cache lives for 5000 ms unless a write clears it sooner.
        dashboardCachedUntil = now + 5_000;
        return cachedDashboard;
    }

    /**
     * Lists error groups per installation, fingerprint, version and platform, summing occurrences
     * across processes, with recentCount equal to the sum of sample deltas observed since from. A
     * group is kept if it was last seen since from or increased since then, newest first, capped
     * at 20,000. For example, two processes reporting 4 and 6 occurrences of one fingerprint give
     * 10, and if one of them rose by 3 after from, recentCount is 3.
     */
    synchronized JSONArray errorRows(long from) throws ApiException { JSONArray result=new JSONArray(); String query="SELECT e.installation_id,e.fingerprint,e.component,e.operation,e.exception_type,SUM(e.occurrences) AS occurrences,MIN(e.first_seen_at) AS first_seen,MAX(e.last_seen_at) AS last_seen,e.product_version,e.platform,COALESCE(SUM(s.delta),0) AS recent_count FROM diagnostic_errors e LEFT JOIN (SELECT installation_id,process_id,fingerprint,SUM(delta) AS delta FROM diagnostic_error_samples WHERE observed_at>=? GROUP BY installation_id,process_id,fingerprint) s ON s.installation_id=e.installation_id AND s.process_id=e.process_id AND s.fingerprint=e.fingerprint GROUP BY e.installation_id,e.fingerprint,e.product_version,e.platform HAVING last_seen>=? OR recent_count>0 ORDER BY last_seen DESC LIMIT 20000"; try(PreparedStatement sql=connection.prepareStatement(query)){sql.setLong(1,from);sql.setLong(2,from);try(ResultSet row=sql.executeQuery()){while(row.next())result.put(new JSONObject().put("id",row.getString("installation_id")+":"+row.getString("fingerprint")+":"+row.getString("product_version")+":"+row.getString("platform")).put("installationId",row.getString("installation_id")).put("fingerprint",row.getString("fingerprint")).put("component",row.getString("component")).put("operation",row.getString("operation")).put("exceptionType",row.getString("exception_type")).put("occurrences",row.getLong("occurrences")).put("recentCount",row.getLong("recent_count")).put("firstSeen",row.getLong("first_seen")).put("lastSeen",row.getLong("last_seen")).put("productVersion",row.getString("product_version")).put("platform",row.getString("platform")).put("severity","error"));}}catch(SQLException failure){throw new ApiException(503,"storage_unavailable");}return result; }

    /**
     * Total of all counter increases recorded since from, across installations; 0 when there are
     * none.
     */
    synchronized long errorIncreases(long from) throws ApiException { try(PreparedStatement sql=connection.prepareStatement("SELECT COALESCE(SUM(delta),0) FROM diagnostic_error_samples WHERE observed_at>=?")){sql.setLong(1,from);try(ResultSet row=sql.executeQuery()){return row.next()?row.getLong(1):0;}}catch(SQLException failure){throw new ApiException(503,"storage_unavailable");}}

    /**
     * Indexes the dashboard's server rows by installation id, so it shares the dashboard cache,
     * row limit and online rules; the nested synchronized call reenters the same lock.
     */
    synchronized Map<String, JSONObject> relayMetricsByInstallation() throws ApiException {
        Map<String, JSONObject> byInstallationId = new HashMap<>();
        JSONArray servers = dashboard().getJSONArray("servers");
        for (int index = 0; index < servers.length(); index++) {
            JSONObject server = servers.getJSONObject(index);
            byInstallationId.put(server.getString("id"), server);
        }
        return byInstallationId;
    }

    /**
     * Groups error rows seen since the cutoff by installation, fingerprint, version and platform,
     * ranks groups within each installation by latest lastSeen, and keeps the top 20 per
     * installation. Installations without qualifying errors are absent from the returned map.
     */
    private Map<String, JSONArray> recentErrors(long cutoff) throws SQLException {
        Map<String, JSONArray> errors = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("""
            SELECT installation_id, fingerprint, component, operation, exception_type,
                product_version, platform, occurrences,
                first_seen_at, last_seen_at
            FROM (
                SELECT installation_id, fingerprint, component, operation, exception_type,
                    product_version, platform, SUM(occurrences) AS occurrences,
                    MIN(first_seen_at) AS first_seen_at, MAX(last_seen_at) AS last_seen_at,
                    ROW_NUMBER() OVER (
                        PARTITION BY installation_id
                        ORDER BY MAX(last_seen_at) DESC
                    ) AS row_rank
                FROM diagnostic_errors
                WHERE last_seen_at >= ?
                GROUP BY installation_id, fingerprint, product_version, platform
            )
            WHERE row_rank <= 20
            ORDER BY installation_id, row_rank
            """)) {
            statement.setLong(1, cutoff);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    String installationId = rows.getString("installation_id");
                    errors.computeIfAbsent(installationId, ignored -> new JSONArray())
                        .put(new JSONObject()
                            .put("component", rows.getString("component"))
                            .put("fingerprint", rows.getString("fingerprint"))
                            .put("operation", rows.getString("operation"))
                            .put("exceptionType", rows.getString("exception_type"))
                            .put("productVersion", rows.getString("product_version"))
                            .put("platform", rows.getString("platform"))
                            .put("occurrences", rows.getLong("occurrences"))
                            .put("firstSeen", rows.getLong("first_seen_at"))
                            .put("lastSeen", rows.getLong("last_seen_at")));
                }
            }
        }
        return errors;
    }

    /**
     * Deletes nonces older than five minutes, and error rows, installations and error samples
     * older than 30 days. Deleting an installation also removes its nonces, errors and samples
     * through the foreign key cascades. Each delete commits on its own, so a failure part way
     * keeps the earlier deletes and is only logged. The permanent installation counter is not
     * touched.
     */
    synchronized void cleanup() {
        long now = clock.millis();
        cachedDashboard = null;
        try (PreparedStatement nonces = connection.prepareStatement(
            "DELETE FROM diagnostic_nonces WHERE received_at < ?"
        ); PreparedStatement errors = connection.prepareStatement(
            "DELETE FROM diagnostic_errors WHERE last_seen_at < ?"
        ); PreparedStatement installations = connection.prepareStatement(
            "DELETE FROM diagnostic_installations WHERE COALESCE(last_heartbeat_at, created_at) < ?"
        )) {
            nonces.setLong(1, now - NONCE_RETENTION.toMillis());
            nonces.executeUpdate();
            errors.setLong(1, now - RETENTION.toMillis());
            errors.executeUpdate();
            installations.setLong(1, now - RETENTION.toMillis());
            installations.executeUpdate();
            try (PreparedStatement samples = connection.prepareStatement("DELETE FROM diagnostic_error_samples WHERE observed_at<?")) { samples.setLong(1, now-RETENTION.toMillis()); samples.executeUpdate(); }
        } catch (SQLException failure) {
            RelayLog.error("diagnostics_cleanup_failed", "reason", failure.getClass().getSimpleName());
        }
    }

    /**
     * Returns the stored token hash and last heartbeat time, or null when the installation is not
     * registered.
     */
    private Registration registration(UUID installationId) throws ApiException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT token_hash, last_heartbeat_at FROM diagnostic_installations WHERE installation_id = ?"
        )) {
            statement.setString(1, installationId.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return null;
                return new Registration(
                    result.getBytes("token_hash"),
                    result.getObject("last_heartbeat_at") == null ? null : result.getLong("last_heartbeat_at")
                );
            }
        } catch (SQLException failure) {
            throw new ApiException(503, "storage_unavailable");
        }
    }

    /**
     * A missing key becomes an empty string, which UUID.fromString rejects; the error code is
     * built from the field name, as in invalid_processId.
     */
    private static UUID uuid(JSONObject body, String field) throws ApiException {
        try { return UUID.fromString(body.optString(field, "")); }
        catch (RuntimeException invalid) { throw new ApiException(400, "invalid_" + field); }
    }

    /**
     * Returns the canonical lowercase form of the UUID, or an empty string when the key is absent
     * or JSON null; a non-string value throws inside the try and becomes a 400.
     */
    private static String optionalUuid(JSONObject body, String field) throws ApiException {
        if (!body.has(field) || body.isNull(field)) return "";
        try { return UUID.fromString(body.getString(field)).toString(); }
        catch (RuntimeException invalid) { throw new ApiException(400, "invalid_" + field); }
    }

    private static void ensureColumn(
        Connection connection,
        String table,
        String column,
        String definition
    ) throws SQLException {
        boolean present = false;
        try (Statement statement = connection.createStatement()) {
            try (ResultSet columns = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
                while (columns.next()) {
                    if (column.equals(columns.getString("name"))) {
                        present = true;
                        break;
                    }
                }
            }
        }
        if (!present) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        }
    }

    /**
     * Only extra keys are refused; missing keys are left to the individual validators.
     */
    private static void rejectUnexpectedFields(JSONObject body, Set<String> allowed) throws ApiException {
        if (!allowed.containsAll(body.keySet())) throw new ApiException(400, "unexpected_field");
    }

    /**
     * Trims before measuring, so "  1.2.0 " becomes "1.2.0" with length 5; a missing key becomes
     * an empty string and fails any min of at least 1.
     */
    private static String boundedText(JSONObject body, String field, int min, int max) throws ApiException {
        String value = body.optString(field, "").trim();
        if (value.length() < min || value.length() > max) throw new ApiException(400, "invalid_" + field);
        return value;
    }

    private static String identifier(JSONObject body, String field, int max) throws ApiException {
        String value = boundedText(body, field, 1, max);
        // First character a letter, underscore or dollar sign, then letters, digits, underscores
        // or dollar signs; for max 48 the pattern allows 48 characters in total, matching the
        // length check above.
        if (!value.matches("[A-Za-z_$][A-Za-z0-9_$]{0," + (max - 1) + "}")) throw new ApiException(400, "invalid_" + field);
        return value;
    }

    /**
     * Trimmed, at most 32 characters, and then an exact member of the allowed set.
     */
    private static String enumValue(JSONObject body, String field, Set<String> allowed) throws ApiException {
        String value = boundedText(body, field, 1, 32);
        if (!allowed.contains(value)) throw new ApiException(400, "invalid_" + field);
        return value;
    }

    /**
     * Only JSON numbers are accepted; strings are refused even if numeric. The doubleValue
     * comparison rejects fractions, so 3.5 has longValue 3 but doubleValue 3.5 and fails. Since
     * the value is at most max, the int cast cannot overflow.
     */
    private static int boundedCount(JSONObject body, String field, int max) throws ApiException {
        Object raw = body.opt(field);
        if (!(raw instanceof Number number)) throw new ApiException(400, "invalid_" + field);
        long value = number.longValue();
        if (value < 0 || value > max || number.doubleValue() != value) {
            throw new ApiException(400, "invalid_" + field);
        }
        return (int) value;
    }

    /**
     * URL-safe base64 without padding, so the token needs no escaping in JSON or URLs.
     */
    private String randomToken(int size) {
        byte[] value = new byte[size];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * Client-side counterpart of the heartbeat check: hashes the token to get the same key the
     * store keeps and returns the HMAC as lowercase hex; HexFormat parsing in heartbeat also
     * accepts uppercase.
     */
    static String sign(String token, byte[] body) {
        return HexFormat.of().formatHex(hmac(sha256(token), body));
    }

    /**
     * Hashes the UTF-8 bytes; every Java platform must provide SHA-256, so the checked exception
     * is wrapped as an IllegalStateException.
     */
    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable.", impossible);
        }
    }

    /**
     * A new Mac is created per call, so concurrent callers of the static sign method share no
     * state.
     */
    private static byte[] hmac(byte[] key, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(body);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException("HMAC-SHA256 is unavailable.", impossible);
        }
    }

    /**
     * A failed rollback is ignored so the original failure, already mapped to an ApiException by
     * the caller, is what propagates.
     */
    private void rollbackQuietly() { try { connection.rollback(); } catch (SQLException ignored) { } }
    private void setAutoCommitQuietly(boolean value) { try { connection.setAutoCommit(value); } catch (SQLException ignored) { } }

    /**
     * Closing nulls the connection, so a second call does nothing.
     */
    @Override
    public synchronized void close() {
        if (connection != null) {
            try { connection.close(); } catch (SQLException ignored) { }
            connection = null;
        }
    }

    /**
     * lastHeartbeatAt is null until the first accepted heartbeat, which exempts that heartbeat
     * from the minimum interval check.
     */
    private record Registration(byte[] tokenHash, Long lastHeartbeatAt) { }

    /**
     * claimedAt is the value written to notification_claimed_at and serves as the claim token that
     * completeNewInstallationNotification matches on.
     */
    record NewInstallation(String installationId, String productVersion, String platform,
                           String relayMode, String relayServerId, long claimedAt) { }

    /**
     * Recomputes the fingerprint a client must send for an error event so validateError can
     * confirm it matches the event's own fields.
     */
    private static final class DiagnosticFingerprint {
        private static String calculate(String component, String operation, String exceptionType) {
            try {
                // Joins the three fields with colons, hashes the UTF-8 bytes with SHA-256 and
                // formats the result as 64 lowercase hex characters.
                byte[] hash=MessageDigest.getInstance("SHA-256").digest((component+":"+operation+":"+exceptionType).getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().formatHex(hash);
            } catch (GeneralSecurityException impossible) { throw new IllegalStateException("SHA-256 is unavailable.", impossible); }
        }
    }

    /**
     * Carries an HTTP-like status and a short machine-readable code; the exception message is the
     * code itself.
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

        int status() { return status; }
        String code() { return code; }
    }
}
