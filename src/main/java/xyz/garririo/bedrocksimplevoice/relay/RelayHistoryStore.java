/*
 * Keeps per-day relay statistics in a SQLite file in the data directory: which servers were active
 * on each UTC day, stored as a SHA-256 of the day and server id plus the registration time, and
 * the highest concurrent voice user count per day. Callers either write directly through the
 * synchronized record methods, or queue cheap observations with observeServerActive and
 * observeVoicePeak, which flushPending later writes under the object lock. dashboard and close
 * both flush first. An in-memory set of the current day's hashes mirrors the stored rows, so
 * repeated heartbeats skip the insert. dashboard turns the rows into a gap-free daily JSON series,
 * and cleanup deletes rows older than the retention window.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite-backed daily statistics without persistence of identifiable server data.
 */
final class RelayHistoryStore implements AutoCloseable {
    /**
     * cleanup keeps today plus the 89 days before it, and dashboard reports this number to its
     * caller.
     */
    static final int RETENTION_DAYS = 90;
    private static final String META_STARTED_AT = "started_at";

    private final Clock clock;
    /**
     * Not final, because close sets it to null; ensureDay treats null as a no-op.
     */
    private Connection connection;
    /**
     * The day whose hashes observedServerHashes currently holds; it stays null until the first
     * successful load.
     */
    private LocalDate cachedServerDay;
    /**
     * Holds only the hashes for cachedServerDay. It is read and changed only in the constructor
     * and in synchronized methods.
     */
    private final Set<String> observedServerHashes = new HashSet<>();
    /**
     * Keyed by server id, so only the latest observation per server waits for the next flush;
     * writers take no lock.
     */
    private final ConcurrentMap<String, PendingServer> pendingServers =
            new ConcurrentHashMap<>();
    /**
     * Highest user count seen per day; a value of -1 marks a day whose count was already flushed
     * and has seen nothing newer.
     */
    private final ConcurrentMap<LocalDate, AtomicInteger> pendingPeaks =
            new ConcurrentHashMap<>();
    /**
     * Volatile so the unsynchronized observe methods see close without taking the lock.
     */
    private volatile boolean closed;

    RelayHistoryStore(Path dataDirectory) throws IOException {
        this(dataDirectory, Clock.systemUTC());
    }

    /**
     * Every "today" and day boundary in the store comes from this clock, read in UTC.
     */
    RelayHistoryStore(Path dataDirectory, Clock clock) throws IOException {
        this.clock = clock;
        Files.createDirectories(dataDirectory);
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:"
                    + dataDirectory.resolve("relay-history.db").toAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // WAL journaling with NORMAL sync; busy_timeout makes SQLite wait up to 5000 ms
                // for a lock instead of failing at once.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
                statement.execute("PRAGMA busy_timeout=5000");
                // The (day, server_hash) key makes a second insert for the same server on the same
                // day a no-op under INSERT OR IGNORE.
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS relay_daily_active_servers (
                            day TEXT NOT NULL,
                            server_hash TEXT NOT NULL,
                            registered_at INTEGER NOT NULL,
                            PRIMARY KEY (day, server_hash)
                        )
                        """);
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS relay_daily_voice_peaks (
                            day TEXT PRIMARY KEY,
                            max_users INTEGER NOT NULL CHECK (max_users >= 0)
                        )
                        """);
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS relay_history_meta (
                            key TEXT PRIMARY KEY,
                            value TEXT NOT NULL
                        )
                        """);
            }
            // started_at marks the first tracked day; an existing value is kept.
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT OR IGNORE INTO relay_history_meta (key, value) VALUES (?, ?)")) {
                statement.setString(1, META_STARTED_AT);
                statement.setString(2, today().toString());
                statement.executeUpdate();
            }
            // Creates today's zero-peak row and loads the hashes already stored for today, so
            // servers recorded before a restart are not inserted again.
            ensureDay(today());
            loadSeenServers(today());
        } catch (SQLException | IllegalStateException failure) {
            // If getConnection itself failed, connection is still null and close returns at once.
            close();
            throw new IOException("Could not initialize Relay history storage.", failure);
        }
    }

    /**
     * Only snapshots reporting online are counted, each stamped with the batch time rather than
     * its own.
     */
    synchronized void recordActiveServers(List<RelayServerRegistry.AdminServerSnapshot> servers, long atMillis) {
        var day = day(atMillis);
        // Runs even when no server is online, so the day still gets its zero voice-peak row.
        ensureDay(day);
        for (var server : servers) {
            if (server.online()) recordServerActive(server.serverId(), server.registeredAt(), atMillis);
        }
    }

    /**
     * Unsynchronized. A newer observation for the same id replaces the older one. Once 20,000 ids
     * are pending, new ids are dropped, but ids already pending still update.
     */
    void observeServerActive(String serverId, long registeredAt, long atMillis) {
        if (closed || (!pendingServers.containsKey(serverId) && pendingServers.size() >= 20_000)) return;
        pendingServers.put(serverId, new PendingServer(serverId, registeredAt, atMillis));
    }

    /**
     * Keeps the highest count per day, with negative counts raised to 0; e.g. observing 5 and then
     * 3 leaves 5. At most 3 distinct days can be pending, and observations for further days are
     * dropped.
     */
    void observeVoicePeak(int users, long atMillis) {
        if (closed) return;
        var day = day(atMillis);
        if (!pendingPeaks.containsKey(day) && pendingPeaks.size() >= 3) return;
        // Taking the max also overwrites the flushed marker: max(-1, 4) = 4.
        pendingPeaks.computeIfAbsent(day, ignored -> new AtomicInteger())
                .accumulateAndGet(Math.max(0, users), Math::max);
    }

    synchronized void flushPending() {
        if (closed) return;
        pendingServers.forEach((key, value) -> {
            recordServerActive(value.serverId(), value.registeredAt(), value.atMillis());
            // The two-argument remove deletes the entry only if it still holds this same
            // observation, so one replaced concurrently stays for the next flush. If the write
            // throws, forEach stops and the entry remains.
            pendingServers.remove(key, value);
        });
        pendingPeaks.forEach((day, peak) -> {
            // Takes the count and marks it flushed in one step; an observation arriving afterwards
            // lifts it above -1 again.
            int value = peak.getAndSet(-1);
            if (value < 0) return;
            try {
                // Uses the day's UTC midnight, which day() maps back to the same date.
                recordVoicePeak(value, day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            } catch (RuntimeException failure) {
                // Merges the unsaved count back with any newer observation before rethrowing; days
                // after this one are not flushed in this call.
                peak.accumulateAndGet(value, Math::max);
                throw failure;
            }
            // With today D, entries for D and D-1 stay in place because late observations may
            // still arrive; older days are dropped once their count is written and nothing newer
            // came in.
            if (day.isBefore(today().minusDays(1)) && peak.get() < 0) pendingPeaks.remove(day, peak);
        });
    }

    private record PendingServer(String serverId, long registeredAt, long atMillis) {}

    synchronized void recordServerActive(String serverId, long registeredAt, long atMillis) {
        // Null or blank ids are ignored without an error.
        if (serverId == null || serverId.isBlank()) return;
        var day = day(atMillis);
        ensureDay(day);
        refreshSeenServers(day);
        // The day is part of the hash input, separated by a NUL, so one server yields a different
        // hash on each day.
        var serverHash = hashServerId(serverId, day);
        // A server belongs to a day only once, even with several heartbeats.
        if (!observedServerHashes.add(serverHash)) return;
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT OR IGNORE INTO relay_daily_active_servers (day, server_hash, registered_at)
                VALUES (?, ?, ?)
                """)) {
            statement.setString(1, day.toString());
            statement.setString(2, serverHash);
            // A negative registration time is stored as 0, which dashboard never counts as a new
            // server.
            statement.setLong(3, Math.max(0, registeredAt));
            statement.executeUpdate();
        } catch (SQLException failure) {
            // Forgets the hash so that a later call can retry the insert.
            observedServerHashes.remove(serverHash);
            throw new IllegalStateException("Could not record daily Relay activity.", failure);
        }
    }

    /**
     * The upsert keeps the larger of the stored and the new count, so a lower reading never lowers
     * a day's peak.
     */
    synchronized void recordVoicePeak(int currentUsers, long atMillis) {
        var day = day(atMillis);
        ensureDay(day);
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO relay_daily_voice_peaks (day, max_users) VALUES (?, ?)
                ON CONFLICT(day) DO UPDATE SET max_users = MAX(max_users, excluded.max_users)
                """)) {
            statement.setString(1, day.toString());
            statement.setInt(2, Math.max(0, currentUsers));
            statement.executeUpdate();
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not record the daily Relay voice peak.", failure);
        }
    }

    synchronized JSONObject dashboard(int requestedDays) {
        flushPending();
        // Only 7 and 90 are accepted as given; any other request, including 0 or a negative
        // number, falls back to 30.
        var days = requestedDays == 7 || requestedDays == 90 ? requestedDays : 30;
        var today = today();
        var firstTrackedDay = firstTrackedDay();
        var from = today.minusDays(days - 1L);
        // The window never starts before the first tracked day. E.g. days = 7 with tracking
        // started 3 days ago: from = today-6 is clamped to today-3, giving 4 entries.
        if (from.isBefore(firstTrackedDay)) from = firstTrackedDay;

        var activity = new HashMap<LocalDate, DailyActivity>();
        var peaks = new HashMap<LocalDate, Integer>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT day, registered_at FROM relay_daily_active_servers
                WHERE day >= ? AND day <= ?
                """)) {
            statement.setString(1, from.toString());
            statement.setString(2, today.toString());
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    var date = LocalDate.parse(results.getString("day"));
                    var registeredAt = results.getLong("registered_at");
                    var count = activity.computeIfAbsent(date, ignored -> new DailyActivity());
                    count.activeServers++;
                    // A server counts as new on a day when its registration time falls on that
                    // same UTC day.
                    if (registeredAt > 0 && day(registeredAt).equals(date)) count.newServers++;
                }
            }
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not read daily Relay activity.", failure);
        }
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT day, max_users FROM relay_daily_voice_peaks
                WHERE day >= ? AND day <= ?
                """)) {
            statement.setString(1, from.toString());
            statement.setString(2, today.toString());
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    peaks.put(LocalDate.parse(results.getString("day")), results.getInt("max_users"));
                }
            }
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not read daily Relay voice peaks.", failure);
        }

        // A day without data is included explicitly as 0.
        var history = new JSONArray();
        // Walks every date from from to today, so days without rows still appear.
        for (var date = from; !date.isAfter(today); date = date.plusDays(1)) {
            var counts = activity.getOrDefault(date, new DailyActivity());
            // Returning servers are active minus new servers, floored at 0.
            history.put(new JSONObject()
                    .put("date", date.toString())
                    .put("activeServers", counts.activeServers)
                    .put("newServers", counts.newServers)
                    .put("returningServers", Math.max(0, counts.activeServers - counts.newServers))
                    .put("maxConcurrentVoiceUsers", peaks.getOrDefault(date, 0)));
        }
        return new JSONObject()
                .put("updatedAt", clock.millis())
                .put("timezone", "UTC")
                .put("retentionDays", RETENTION_DAYS)
                .put("days", history);
    }

    synchronized void cleanup() {
        // cutoff = today-89; rows with day < cutoff are deleted. Comparing ISO yyyy-MM-dd strings
        // orders them by date.
        var cutoff = today().minusDays(RETENTION_DAYS - 1L);
        try (PreparedStatement activity = connection.prepareStatement(
                "DELETE FROM relay_daily_active_servers WHERE day < ?");
             PreparedStatement peaks = connection.prepareStatement(
                     "DELETE FROM relay_daily_voice_peaks WHERE day < ?")) {
            activity.setString(1, cutoff.toString());
            activity.executeUpdate();
            peaks.setString(1, cutoff.toString());
            peaks.executeUpdate();
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not expire old Relay history.", failure);
        }
    }

    /**
     * Flushes pending observations first and only logs a flush failure. closed is set after the
     * flush because flushPending does nothing once closed. A second call returns at once because
     * connection is null.
     */
    @Override
    public synchronized void close() {
        if (connection == null) return;
        try { flushPending(); }
        catch (RuntimeException failure) { RelayLog.warning("relay_history_flush_failed"); }
        closed = true;
        try {
            connection.close();
        } catch (SQLException ignored) {
            // The store remains unusable either way.
        } finally {
            connection = null;
        }
    }

    /**
     * Makes sure every touched day has a voice-peak row, 0 unless one already exists; after close
     * it does nothing.
     */
    private void ensureDay(LocalDate day) {
        if (connection == null) return;
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT OR IGNORE INTO relay_daily_voice_peaks (day, max_users) VALUES (?, 0)")) {
            statement.setString(1, day.toString());
            statement.executeUpdate();
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not initialize the daily Relay statistics.", failure);
        }
    }

    /** Reloads the day's seen server hashes only when the day changes. */
    private void refreshSeenServers(LocalDate day) {
        if (day.equals(cachedServerDay)) return;
        loadSeenServers(day);
    }

    /**
     * cachedServerDay changes only after the query succeeds, so after a failure the next
     * refreshSeenServers call reloads again.
     */
    private void loadSeenServers(LocalDate day) {
        observedServerHashes.clear();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT server_hash FROM relay_daily_active_servers WHERE day = ?")) {
            statement.setString(1, day.toString());
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    observedServerHashes.add(results.getString("server_hash"));
                }
            }
            cachedServerDay = day;
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not load daily Relay activity.", failure);
        }
    }

    /**
     * Falls back to today when no start row exists. A value that cannot be parsed surfaces as
     * IllegalStateException.
     */
    private LocalDate firstTrackedDay() {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT value FROM relay_history_meta WHERE key = ?")) {
            statement.setString(1, META_STARTED_AT);
            try (ResultSet results = statement.executeQuery()) {
                return results.next() ? LocalDate.parse(results.getString("value")) : today();
            }
        } catch (SQLException | RuntimeException failure) {
            throw new IllegalStateException("Could not read the Relay history start date.", failure);
        }
    }

    private LocalDate today() {
        return day(clock.millis());
    }

    /**
     * Converts epoch milliseconds to a calendar date in UTC.
     */
    private static LocalDate day(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC).toLocalDate();
    }

    /**
     * Returns 64 lowercase hex characters.
     */
    private static String hashServerId(String serverId, LocalDate day) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((day + "\0" + serverId).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable.", impossible);
        }
    }

    /**
     * Mutable per-day counters filled while dashboard scans the activity rows.
     */
    private static final class DailyActivity {
        private int activeServers;
        private int newServers;
    }
}
