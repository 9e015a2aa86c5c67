/*
 * Keeps the relay's registry of game servers as an in-memory map of registrations backed by a
 * SQLite table, alongside live maps of control sockets, reported metadata and player presence.
 * Authentication compares the SHA-256 hash of a supplied token with the stored hash; when
 * auto-registration is on, it can instead create a new registration under a lock and persist it.
 * After construction, every SQL statement goes through submitDatabase onto one daemon thread, so
 * use of the shared connection is serialized and callers receive CompletableFutures. Construction
 * opens the database, upgrades the schema, imports a legacy JSON file, prunes stale rows and loads
 * the rest, and close drains that thread before closing the connection.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class RelayServerRegistry implements AutoCloseable {
    /**
     * ensureSchemaVersion writes this version into an empty relay_schema table and accepts it on
     * later starts; a stored 1 is upgraded in place, and any other value aborts startup.
     */
    private static final int SCHEMA_VERSION = 2;
    /**
     * touch updates the in-memory last-seen on every call but writes the row at most once per five
     * minutes per registration, so after a restart last_seen_at can be up to about five minutes
     * older than the true value.
     */
    private static final Duration LAST_SEEN_WRITE_INTERVAL = Duration.ofMinutes(5);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path databaseFile;
    private final Path legacyJsonFile;
    private final boolean autoRegister;
    private final boolean claimCodesEnabled;
    private final int maxServers;
    private final Duration inactiveLifetime;
    private final RelayAdmissionController admission;
    private final RelayMetrics metrics;
    /**
     * Serializes the check-then-insert for new registrations, so the duplicate check and the
     * maxServers cap hold across concurrent authentications; it also guards the one-time network
     * binding.
     */
    private final Object registrationLock = new Object();

    /**
     * Keyed by the server id string and filled from the database at startup; the socket, metadata
     * and presence maps use the same key.
     */
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    /**
     * Holds at most one control socket per server id: attach replaces the entry, and detach
     * removes it only when the given socket is still the current one.
     */
    private final Map<String, RelayControlSocket> online = new ConcurrentHashMap<>();
    /**
     * Metadata lives only in memory, is not checked against registrations, and is dropped by
     * cleanupInactive.
     */
    private final Map<String, ServerMetadata> metadata = new ConcurrentHashMap<>();
    /**
     * Each entry is the latest report from a server's current socket, and it is counted only while
     * fresh, within 45 seconds of receipt.
     */
    private final Map<String, ServerPresence> presence = new ConcurrentHashMap<>();
    /**
     * Volatile so an observer set from one thread is seen by socket threads; it defaults to a
     * no-op so callers never need a null check.
     */
    private volatile Runnable voiceCountChanged = () -> {};
    /**
     * Uses one worker and a queue bounded at 10,000 with AbortPolicy, so a full queue makes
     * execute throw RejectedExecutionException, which submitDatabase turns into a failed future
     * instead of blocking the caller.
     */
    private final ThreadPoolExecutor databaseExecutor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(10_000),
            runnable -> {
                Thread thread = new Thread(runnable, "bsv-relay-database");
                // A daemon thread does not keep the JVM alive; close is the path that waits for
                // queued work.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * Opened in openAndLoad on the constructing thread, then touched only by tasks on the database
     * thread; closeConnection sets it back to null.
     */
    private Connection connection;
    /**
     * Becomes true only after the whole load succeeds, and close clears it first.
     */
    private volatile boolean ready;

    RelayServerRegistry(
            Path dataDirectory,
            boolean autoRegister,
            int maxServers,
            Duration inactiveLifetime,
            boolean claimCodesEnabled,
            RelayAdmissionController admission,
            RelayMetrics metrics) throws IOException {
        this.databaseFile = dataDirectory.resolve("relay.db");
        this.legacyJsonFile = dataDirectory.resolve("servers.json");
        this.autoRegister = autoRegister;
        this.maxServers = maxServers;
        this.inactiveLifetime = inactiveLifetime;
        this.claimCodesEnabled = claimCodesEnabled;
        this.admission = admission;
        this.metrics = metrics;

        // Creates the data directory so the database file and the legacy JSON path resolve inside
        // an existing directory.
        Files.createDirectories(dataDirectory);
        // On any SQL failure, openAndLoad closes the connection and throws IOException, so
        // construction fails rather than yielding a registry without storage.
        openAndLoad();
    }

    /**
     * Passes an empty network id, which authenticateKnown accepts only for a registration that is
     * also unbound.
     */
    AuthResult authenticate(String serverId, String token, String remoteAddress) {
        return authenticate(serverId, token, remoteAddress, "");
    }

    /**
     * Either validates against a known registration or auto-registers a new one. The
     * new-registration path returns accepted before its INSERT finishes; if the write fails later,
     * the entry is removed and any socket attached for that id by then is closed with 1011.
     */
    AuthResult authenticate(String serverId, String token, String remoteAddress, String networkId) {
        // The id must parse as a UUID and the token must be 32 to 256 characters, so no hashing or
        // lookup runs on null or oversized input.
        if (!validServerId(serverId) || token == null || token.length() < 32 || token.length() > 256) {
            metrics.authFailure();
            return AuthResult.rejected();
        }

        // Only this hash is compared and stored; the plaintext token is not kept.
        byte[] supplied = hash(token);
        Registration known = registrations.get(serverId);
        // This lock-free lookup serves the common case of an already registered server.
        if (known != null) {
            return authenticateKnown(serverId, supplied, known, networkId);
        }

        if (!autoRegister) {
            metrics.authFailure();
            return AuthResult.rejected();
        }

        Registration created;
        Instant now;
        String claimCode;
        synchronized (registrationLock) {
            // Another thread may have registered the same id between the unlocked lookup and
            // taking the lock, so this caller is checked against that registration's hash instead
            // of overwriting it.
            known = registrations.get(serverId);
            if (known != null) {
                return authenticateKnown(serverId, supplied, known, networkId);
            }
            // Both checks sit inside the lock, so with maxServers 100 and 99 registered, two
            // concurrent callers cannot both take the last slot. The admission controller is
            // consulted only when the cap is not yet reached.
            if (registrations.size() >= maxServers || !admission.allowRegistration(remoteAddress)) {
                metrics.authFailure();
                return AuthResult.rejected();
            }
            now = Instant.now();
            // Twelve random bytes encode to a 16-character code. Only its hash goes into the
            // registration, and the plaintext is returned once in the AuthResult; when codes are
            // disabled it is empty and the stored hash is null.
            claimCode = claimCodesEnabled ? randomToken(12) : "";
            created = new Registration(
                    supplied,
                    now.toEpochMilli(),
                    now.toEpochMilli(),
                    false,
                    claimCode.isBlank() ? null : hash(claimCode),
                    false,
                    networkId);
            // The entry goes into the map before it is persisted, so concurrent authentications
            // for this id see it at once.
            registrations.put(serverId, created);
        }

        // created_at, last_seen_at and token_rotated_at all get the registration time, and banned
        // and claimed are written as literal zeros.
        CompletableFuture<Void> persisted = submitDatabase(() -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO relay_servers (
                        server_id, token_hash, created_at, last_seen_at, token_rotated_at,
                        banned, claim_code_hash, claimed, network_id
                    ) VALUES (?, ?, ?, ?, ?, 0, ?, 0, ?)
                    """)) {
                statement.setString(1, serverId);
                statement.setBytes(2, supplied);
                statement.setLong(3, now.toEpochMilli());
                statement.setLong(4, now.toEpochMilli());
                statement.setLong(5, now.toEpochMilli());
                statement.setBytes(6, created.claimCodeHash);
                statement.setString(7, networkId);
                statement.executeUpdate();
            }
            return null;
        });
        // This catches only a synchronous rejection (full queue or shut-down executor), where
        // submitDatabase hands back an already-failed future. The two-argument remove drops the
        // entry only if it is still this exact object.
        if (persisted.isCompletedExceptionally()) {
            registrations.remove(serverId, created);
            metrics.authFailure();
            return AuthResult.rejected();
        }
        // Handles a SQL failure that happens after this method has returned accepted, by undoing
        // the map entry and disconnecting any socket attached since.
        persisted.exceptionally(failure -> {
            registrations.remove(serverId, created);
            RelayControlSocket socket = online.get(serverId);
            if (socket != null) {
                socket.close(1011, "Registration persistence failed");
            }
            RelayLog.error("registration_persistence_failed");
            return null;
        });

        // Returns newlyRegistered true and the plaintext claim code, which is empty when codes are
        // disabled.
        return AuthResult.accepted(true, claimCode);
    }

    /**
     * Used by both the fast path and the locked path. A banned registration is refused even with
     * the right token, and MessageDigest.isEqual takes the same time wherever the hashes differ.
     */
    private AuthResult authenticateKnown(String serverId, byte[] supplied, Registration known, String networkId) {
        if (known.banned || !MessageDigest.isEqual(known.tokenHash, supplied)) {
            metrics.authFailure();
            return AuthResult.rejected();
        }
        synchronized (registrationLock) {
            // For example, stored "" with supplied "net-a" binds to net-a; stored "net-a" with
            // supplied "" or "net-b" is rejected; equal values skip this block.
            if (!known.networkId.equals(networkId)) {
                // A registration may be bound to a network once; later mismatches are refused.
                if (!known.networkId.isEmpty() || networkId.isEmpty()) {
                    metrics.authFailure();
                    return AuthResult.rejected();
                }
                // Memory is updated before the row, so a concurrent caller with the same network
                // id is accepted without a second write.
                known.networkId = networkId;
                submitDatabase(() -> {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "UPDATE relay_servers SET network_id = ? WHERE server_id = ?")) {
                        statement.setString(1, networkId);
                        statement.setString(2, serverId);
                        statement.executeUpdate();
                    }
                    return null;
                }).exceptionally(failure -> {
                    Registration current = registrations.get(serverId);
                    if (current == known) {
                        registrations.remove(serverId, known);
                    }
                    RelayControlSocket socket = online.get(serverId);
                    if (socket != null) {
                        socket.close(1011, "Network binding persistence failed");
                    }
                    RelayLog.error("network_binding_persistence_failed");
                    return null;
                });
            }
        }
        // Runs after the lock is released; touch has its own compare-and-set guard.
        touch(serverId, known);
        return AuthResult.accepted(false, "");
    }

    /**
     * The newest connection wins: a different previous socket is closed with 4009, and
     * re-attaching the same socket closes nothing.
     */
    void attach(String serverId, RelayControlSocket socket) {
        RelayControlSocket previous = online.put(serverId, socket);
        if (previous != null && previous != socket) {
            previous.close(4009, "Replaced by a newer server connection");
        }
    }

    /**
     * The conditional remove keeps a replaced socket that closes late from removing its successor.
     * The observer runs only when a presence entry was actually dropped.
     */
    boolean detach(String serverId, RelayControlSocket socket) {
        if (online.remove(serverId, socket)) {
            if (presence.remove(serverId) != null) {
                voiceCountChanged.run();
            }
            return true;
        }
        return false;
    }

    /**
     * An entry can remain in the map after its socket closes and before detach, so the socket is
     * returned only while it is open.
     */
    RelayControlSocket online(String serverId) {
        RelayControlSocket socket = online.get(serverId);
        return socket != null && socket.isOpen() ? socket : null;
    }

    void updateMetadata(String serverId, ServerMetadata value) {
        metadata.put(serverId, value);
    }

    /**
     * Only traffic on the current socket refreshes last-seen; messages from a replaced socket are
     * ignored.
     */
    void observedControl(String serverId, RelayControlSocket socket) {
        Registration registration = registrations.get(serverId);
        if (registration != null && online.get(serverId) == socket) {
            touch(serverId, registration);
        }
    }

    boolean isBanned(String serverId) {
        Registration registration = registrations.get(serverId);
        return registration != null && registration.banned;
    }

    ServerMetadata metadata(String serverId) {
        return metadata.getOrDefault(serverId, ServerMetadata.empty());
    }

    /**
     * Reports are accepted only from the current socket and are timestamped on receipt for the
     * freshness check. The observer runs on every accepted report, even when the counts have not
     * changed.
     */
    void updatePresence(String serverId, RelayControlSocket socket, int onlinePlayers, int nativeJavaVoiceUsers) {
        if (online.get(serverId) == socket) {
            presence.put(serverId, new ServerPresence(
                    onlinePlayers,
                    nativeJavaVoiceUsers,
                    System.currentTimeMillis()));
            voiceCountChanged.run();
        }
    }

    void setVoiceCountChanged(Runnable observer) {
        // Passing null restores the no-op observer.
        voiceCountChanged = observer == null ? () -> {} : observer;
    }

    long registeredAt(String serverId) {
        Registration registration = registrations.get(serverId);
        // Returns 0 for an unknown id.
        return registration == null ? 0 : registration.createdAt;
    }

    /**
     * Only fresh reports count; stale entries stay in the map until detach or cleanup but add
     * nothing to the sum.
     */
    int nativeJavaVoiceUsers() {
        return presence.values().stream()
                .filter(ServerPresence::fresh)
                .mapToInt(ServerPresence::nativeJavaVoiceUsers)
                .sum();
    }

    /**
     * Returns 0 when the server has no report or its report is older than 45 seconds.
     */
    int nativeJavaVoiceUsers(String serverId) {
        ServerPresence value = presence.get(serverId);
        return value != null && value.fresh() ? value.nativeJavaVoiceUsers() : 0;
    }

    int reportingServerCount() {
        return (int) presence.values().stream().filter(ServerPresence::fresh).count();
    }

    /**
     * Counts map entries whether or not their socket is still open, unlike isOnline.
     */
    int onlineCount() {
        return online.size();
    }

    int registrationCount() {
        return registrations.size();
    }

    /**
     * Lists every registration, most recently seen first. lastSeenAt is the in-memory value, which
     * can be newer than the stored row.
     */
    List<AdminServerSnapshot> adminSnapshot() {
        return registrations.entrySet().stream()
                .map(entry -> new AdminServerSnapshot(
                        entry.getKey(),
                        isOnline(entry.getKey()),
                        entry.getValue().createdAt,
                        entry.getValue().lastSeen.get(),
                        metadata(entry.getKey())))
                .sorted(Comparator.comparingLong(AdminServerSnapshot::lastSeenAt).reversed())
                .toList();
    }

    boolean isRegistered(String serverId) {
        return registrations.containsKey(serverId);
    }

    boolean isOnline(String serverId) {
        return online(serverId) != null;
    }

    /**
     * Counts tasks waiting in the queue, not the one currently running.
     */
    int databaseQueueSize() {
        return databaseExecutor.getQueue().size();
    }

    boolean isReady() {
        // Reports false once close has started or the executor no longer accepts work.
        return ready && !databaseExecutor.isShutdown();
    }

    void sendHeartbeats() {
        // Sends to every map entry, including sockets not yet detached.
        online.values().forEach(RelayControlSocket::sendHeartbeat);
    }

    /**
     * The new token is 32 random bytes, 43 characters encoded, which is inside authenticate's 32
     * to 256 range. Memory changes only after exactly one row is updated, so a failed write leaves
     * the old token valid. The banned = 0 condition fails the future if a ban reached the row
     * first. The live socket is left connected.
     */
    CompletableFuture<String> rotateToken(String serverId) {
        Registration registration = registrations.get(serverId);
        if (registration == null || registration.banned) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("unknown_server"));
        }
        String token = randomToken(32);
        byte[] tokenHash = hash(token);
        long now = System.currentTimeMillis();
        return submitDatabase(() -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE relay_servers
                    SET token_hash = ?, token_rotated_at = ?, last_seen_at = ?
                    WHERE server_id = ? AND banned = 0
                    """)) {
                statement.setBytes(1, tokenHash);
                statement.setLong(2, now);
                statement.setLong(3, now);
                statement.setString(4, serverId);
                if (statement.executeUpdate() != 1) {
                    throw new SQLException("Registration not found.");
                }
            }
            registration.tokenHash = tokenHash;
            registration.lastSeen.set(now);
            return token;
        });
    }

    /**
     * Completes false when the id is unknown in memory or no row was updated. The in-memory flag
     * changes only after the write, and a ban closes the live socket with 4003 from the database
     * thread.
     */
    CompletableFuture<Boolean> setBanned(String serverId, boolean banned) {
        Registration registration = registrations.get(serverId);
        if (registration == null) {
            return CompletableFuture.completedFuture(false);
        }
        return submitDatabase(() -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE relay_servers SET banned = ? WHERE server_id = ?")) {
                statement.setInt(1, banned ? 1 : 0);
                statement.setString(2, serverId);
                if (statement.executeUpdate() != 1) {
                    return false;
                }
            }
            registration.banned = banned;
            if (banned) {
                RelayControlSocket socket = online.get(serverId);
                if (socket != null) {
                    socket.close(4003, "Server registration blocked");
                }
            }
            return true;
        });
    }

    /**
     * Claim codes are single-use. The hash is checked in memory first, after a 256-character cap,
     * and the UPDATE requires claimed = 0, so when two correct redemptions race, the queued second
     * one updates no row and completes false. Claimed registrations are exempt from inactivity
     * cleanup.
     */
    CompletableFuture<Boolean> redeemClaim(String serverId, String claimCode) {
        Registration registration = registrations.get(serverId);
        if (registration == null || registration.claimed || registration.claimCodeHash == null
                || claimCode == null || claimCode.length() > 256
                || !MessageDigest.isEqual(registration.claimCodeHash, hash(claimCode))) {
            return CompletableFuture.completedFuture(false);
        }
        return submitDatabase(() -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE relay_servers
                    SET claimed = 1, claim_code_hash = NULL
                    WHERE server_id = ? AND claimed = 0
                    """)) {
                statement.setString(1, serverId);
                if (statement.executeUpdate() != 1) {
                    return false;
                }
            }
            registration.claimed = true;
            registration.claimCodeHash = null;
            return true;
        });
    }

    /**
     * The cutoff is fixed at call time, but candidates are selected on the database thread when
     * the task runs. With a 30-day lifetime, a server last seen 31 days ago that is unclaimed,
     * unbanned and has no socket entry is removed.
     */
    CompletableFuture<Integer> cleanupInactive() {
        long cutoff = Instant.now().minus(inactiveLifetime).toEpochMilli();
        return submitDatabase(() -> {
            List<String> removable = registrations.entrySet().stream()
                    .filter(entry -> !entry.getValue().claimed)
                    .filter(entry -> !entry.getValue().banned)
                    .filter(entry -> entry.getValue().lastSeen.get() < cutoff)
                    .filter(entry -> !online.containsKey(entry.getKey()))
                    .map(Map.Entry::getKey)
                    .toList();
            if (removable.isEmpty()) {
                return 0;
            }
            // Wraps every delete in one transaction; on failure the rollback leaves the rows and
            // all in-memory maps unchanged.
            connection.setAutoCommit(false);
            try (PreparedStatement statement =
                         connection.prepareStatement("DELETE FROM relay_servers WHERE server_id = ?")) {
                for (String serverId : removable) {
                    statement.setString(1, serverId);
                    statement.addBatch();
                }
                statement.executeBatch();
                connection.commit();
            } catch (SQLException failure) {
                connection.rollback();
                throw failure;
            } finally {
                // Turns autocommit back on because other tasks on this connection rely on each
                // statement committing by itself.
                connection.setAutoCommit(true);
            }
            // Memory is cleared only after the commit, including the traffic metrics kept for each
            // server.
            removable.forEach(id -> {
                registrations.remove(id);
                metadata.remove(id);
                presence.remove(id);
                metrics.removeServerTraffic(id);
            });
            return removable.size();
        });
    }

    /**
     * For example, with the last write at minute 0, a call at minute 3 updates only memory, and a
     * call at minute 6 also writes the row.
     */
    private void touch(String serverId, Registration registration) {
        long now = System.currentTimeMillis();
        registration.lastSeen.set(now);
        long previous = registration.lastPersisted.get();
        // Persist last-seen at most once per interval; the CAS keeps concurrent callers from writing twice.
        if (now - previous < LAST_SEEN_WRITE_INTERVAL.toMillis()
                || !registration.lastPersisted.compareAndSet(previous, now)) {
            return;
        }
        submitDatabase(() -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE relay_servers SET last_seen_at = ? WHERE server_id = ?")) {
                statement.setLong(1, now);
                statement.setString(2, serverId);
                statement.executeUpdate();
            }
            return null;
        }).exceptionally(failure -> {
            registration.lastPersisted.compareAndSet(now, previous);
            return null;
        });
    }

    /**
     * The order matters: tables must exist before the version check, the schema must be current
     * before the import writes rows, and pruning and loading come last, so ready is set only when
     * everything has succeeded.
     */
    private void openAndLoad() throws IOException {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
            try (Statement statement = connection.createStatement()) {
                // WAL journaling, NORMAL sync, and a 5000 ms wait on a locked database before an
                // error.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
                statement.execute("PRAGMA busy_timeout=5000");
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS relay_schema (
                            version INTEGER NOT NULL
                        )
                        """);
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS relay_servers (
                            server_id TEXT PRIMARY KEY,
                            token_hash BLOB NOT NULL,
                            created_at INTEGER NOT NULL,
                            last_seen_at INTEGER NOT NULL,
                            token_rotated_at INTEGER NOT NULL,
                            banned INTEGER NOT NULL DEFAULT 0,
                            claim_code_hash BLOB,
                            claimed INTEGER NOT NULL DEFAULT 0,
                            network_id TEXT NOT NULL DEFAULT ''
                        )
                        """);
                // Supports the last_seen_at range delete in loadRegistrations.
                statement.execute("""
                        CREATE INDEX IF NOT EXISTS relay_servers_last_seen_idx
                        ON relay_servers(last_seen_at)
                        """);
            }
            ensureSchemaVersion();
            migrateLegacyJson();
            loadRegistrations();
            ready = true;
        } catch (SQLException e) {
            closeConnection();
            throw new IOException("Could not initialize relay SQLite storage.", e);
        }
    }

    /**
     * Reads the first row: 1 is upgraded, the current version is accepted, any other value fails,
     * and an empty table gets the current version. Checking for the column first lets the upgrade
     * rerun safely if an earlier ALTER succeeded but the version update did not.
     */
    private void ensureSchemaVersion() throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT version FROM relay_schema LIMIT 1")) {
            if (result.next()) {
                if (result.getInt(1) == 1) {
                    // Version 1 lacked the network_id column.
                    try (Statement migration = connection.createStatement()) {
                        boolean present = false;
                        try (ResultSet columns = migration.executeQuery("PRAGMA table_info(relay_servers)")) {
                            while (columns.next()) {
                                if ("network_id".equals(columns.getString("name"))) {
                                    present = true;
                                }
                            }
                        }
                        if (!present) {
                            migration.execute("ALTER TABLE relay_servers ADD COLUMN network_id TEXT NOT NULL DEFAULT ''");
                        }
                        migration.executeUpdate("UPDATE relay_schema SET version = 2");
                    }
                } else if (result.getInt(1) != SCHEMA_VERSION) {
                    throw new SQLException("Unsupported relay schema version.");
                }
                return;
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO relay_schema(version) VALUES (?)")) {
            statement.setInt(1, SCHEMA_VERSION);
            statement.executeUpdate();
        }
    }

    /**
     * Expects a "servers" object mapping each id to a base64 32-byte hash. The import is one
     * transaction, so one bad entry aborts it all and the file stays in place. INSERT OR IGNORE
     * keeps rows that already exist. Timestamps are set to now, so imported servers get a full
     * inactive lifetime, and network_id takes its '' default.
     */
    private void migrateLegacyJson() throws IOException, SQLException {
        if (!Files.isRegularFile(legacyJsonFile)) {
            return;
        }
        JSONObject root;
        try {
            root = new JSONObject(Files.readString(legacyJsonFile, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new IOException("Legacy relay registration JSON is malformed.", e);
        }
        JSONObject servers = root.optJSONObject("servers");
        if (servers == null) {
            throw new IOException("Legacy relay registration JSON has no servers object.");
        }

        long now = System.currentTimeMillis();
        connection.setAutoCommit(false);
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT OR IGNORE INTO relay_servers (
                    server_id, token_hash, created_at, last_seen_at, token_rotated_at,
                    banned, claim_code_hash, claimed
                ) VALUES (?, ?, ?, ?, ?, 0, NULL, 0)
                """)) {
            for (String serverId : servers.keySet()) {
                byte[] hash;
                try {
                    hash = Base64.getDecoder().decode(servers.getString(serverId));
                } catch (RuntimeException failure) {
                    throw new IOException("Legacy relay registration contains invalid data.", failure);
                }
                if (!validServerId(serverId) || hash.length != 32) {
                    throw new IOException("Legacy relay registration contains invalid data.");
                }
                statement.setString(1, serverId);
                statement.setBytes(2, hash);
                statement.setLong(3, now);
                statement.setLong(4, now);
                statement.setLong(5, now);
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        } catch (IOException | SQLException failure) {
            connection.rollback();
            throw failure;
        } finally {
            connection.setAutoCommit(true);
        }

        // Renaming the file after the commit keeps it from being imported again on the next start.
        // An atomic move is tried first, with a replacing move as the fallback.
        Path migrated = legacyJsonFile.resolveSibling("servers.json.migrated");
        try {
            Files.move(legacyJsonFile, migrated, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException unsupportedAtomicMove) {
            Files.move(legacyJsonFile, migrated, StandardCopyOption.REPLACE_EXISTING);
        }
        // Logs the number of entries in the file, including any ignored as duplicates.
        RelayLog.info("relay_registration_migration_complete", "registrations", servers.length());
    }

    /**
     * Applies the same rule as cleanupInactive without the online check, since no sockets exist at
     * startup. Any stored hash that is not 32 bytes, the SHA-256 length, fails startup.
     */
    private void loadRegistrations() throws SQLException {
        long cutoff = Instant.now().minus(inactiveLifetime).toEpochMilli();
        try (PreparedStatement cleanup = connection.prepareStatement("""
                DELETE FROM relay_servers
                WHERE last_seen_at < ? AND claimed = 0 AND banned = 0
                """)) {
            cleanup.setLong(1, cutoff);
            cleanup.executeUpdate();
        }

        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("""
                     SELECT server_id, token_hash, created_at, last_seen_at, banned,
                            claim_code_hash, claimed, network_id
                     FROM relay_servers
                     """)) {
            while (result.next()) {
                byte[] tokenHash = result.getBytes("token_hash");
                if (tokenHash == null || tokenHash.length != 32) {
                    throw new SQLException("Stored relay token hash is invalid.");
                }
                registrations.put(result.getString("server_id"), new Registration(
                        tokenHash,
                        result.getLong("created_at"),
                        result.getLong("last_seen_at"),
                        result.getBoolean("banned"),
                        result.getBytes("claim_code_hash"),
                        result.getBoolean("claimed"),
                        result.getString("network_id")));
            }
        }
    }

    /**
     * Every database action passes through here. The future always completes, because any
     * Throwable and any rejection become exceptional completion. Stages chained on it run on the
     * database thread, or on the caller's thread if the future is already complete.
     */
    private <T> CompletableFuture<T> submitDatabase(SqlSupplier<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        try {
            databaseExecutor.execute(() -> {
                try {
                    result.complete(action.get());
                } catch (Throwable failure) {
                    result.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException rejected) {
            result.completeExceptionally(rejected);
        }
        return result;
    }

    @Override
    public void close() {
        // Clearing ready first makes isReady false at once. Queued tasks get up to ten seconds to
        // finish before being interrupted, and the connection is closed only after that.
        ready = false;
        databaseExecutor.shutdown();
        try {
            if (!databaseExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                databaseExecutor.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            databaseExecutor.shutdownNow();
        }
        closeConnection();
    }

    private void closeConnection() {
        // Checking for null makes a second call, such as close after a failed load, do nothing.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                RelayLog.error("database_close_failed", "reason", e.getClass().getSimpleName());
            }
            connection = null;
        }
    }

    /**
     * Encodes as base64url without padding, which gives ceil(4n/3) characters: 12 bytes become 16
     * and 32 bytes become 43.
     */
    private static String randomToken(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * Produces 32 bytes, the length that loadRegistrations and migrateLegacyJson require.
     */
    private static byte[] hash(String token) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * A null id makes UUID.fromString throw, which is caught here and reported as invalid.
     */
    private static boolean validServerId(String serverId) {
        try {
            UUID.fromString(serverId);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * claimCode is non-empty only for a new registration made while claim codes are enabled.
     */
    record AuthResult(boolean accepted, boolean newlyRegistered, String claimCode) {
        private static AuthResult accepted(boolean newlyRegistered, String claimCode) {
            return new AuthResult(true, newlyRegistered, claimCode);
        }

        private static AuthResult rejected() {
            return new AuthResult(false, false, "");
        }
    }

    /**
     * Freshness is measured from receipt: a report received 45 seconds ago still counts, and one
     * received 46 seconds ago does not.
     */
    private record ServerPresence(int onlinePlayers, int nativeJavaVoiceUsers, long updatedAt) {
        private static final long MAX_AGE_MILLIS = 45_000L;

        boolean fresh() {
            return System.currentTimeMillis() - updatedAt <= MAX_AGE_MILLIS;
        }
    }

    /**
     * Per-server state shared between socket threads and the database thread. The flags and hashes
     * are volatile, and the two times are atomic so touch can compare-and-set. The constructor
     * clones both arrays so callers' buffers are not shared.
     */
    private static final class Registration {
        private volatile byte[] tokenHash;
        private final long createdAt;
        private final AtomicLong lastSeen;
        private final AtomicLong lastPersisted;
        private volatile boolean banned;
        private volatile byte[] claimCodeHash;
        private volatile boolean claimed;
        private volatile String networkId;

        private Registration(
                byte[] tokenHash,
                long createdAt,
                long lastSeen,
                boolean banned,
                byte[] claimCodeHash,
                boolean claimed,
                String networkId) {
            this.tokenHash = tokenHash.clone();
            this.createdAt = createdAt;
            this.lastSeen = new AtomicLong(lastSeen);
            // Starting equal to lastSeen means a new or just-loaded registration is not rewritten
            // until one interval has passed.
            this.lastPersisted = new AtomicLong(lastSeen);
            this.banned = banned;
            this.claimCodeHash = claimCodeHash == null ? null : claimCodeHash.clone();
            this.claimed = claimed;
            this.networkId = networkId;
        }
    }

    /**
     * registeredAt carries the registration's createdAt.
     */
    record AdminServerSnapshot(
            String serverId,
            boolean online,
            long registeredAt,
            long lastSeenAt,
            ServerMetadata metadata) {
    }

    /**
     * Lets database lambdas throw checked exceptions such as SQLException, which submitDatabase
     * turns into exceptional completion.
     */
    @FunctionalInterface
    private interface SqlSupplier<T> {
        T get() throws Exception;
    }
}
