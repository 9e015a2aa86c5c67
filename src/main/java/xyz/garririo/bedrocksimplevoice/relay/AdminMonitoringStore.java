/*
 * Keeps relay monitoring history in a SQLite database inside the given directory: one row of relay
 * samples per minute, hourly traffic rows per server, a single settings row and an admin audit
 * trail. record turns snapshots of cumulative counters into deltas, using baselines held in
 * instance fields, so each stored row carries only what changed since the last committed sample.
 * history reads those rows back as time buckets. Every method that touches the database or
 * settings synchronizes on the instance, because they all share one JDBC connection. cleanup runs
 * from record whenever a stored sample's minute starts an hour.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Private SQLite aggregates used by the admin monitoring dashboard. */
final class AdminMonitoringStore implements AutoCloseable {
    private static final long MINUTE = 60_000L;
    /**
     * runId is a fresh random value per instance and is written on each sample row; a merged row
     * keeps the latest run's id.
     */
    private final Connection database; private final String runId = UUID.randomUUID().toString();
    /**
     * previousServerTraffic maps a server id to its last seen cumulative {received, sent} totals.
     * lastMinute starts at -1, so the first record call always writes. The previous counters start
     * at 0, so the first sample after opening stores the full cumulative totals as its deltas.
     */
    private final Map<String, long[]> previousServerTraffic = new HashMap<>(); private long lastMinute = -1, previousDrops, previousAuthFailures, previousCloses; private JSONObject settings;
    AdminMonitoringStore(Path directory) throws IOException {
        Connection opened = null;
        // The connection is held in opened as well, so the catch block can close it if any later
        // setup step fails.
        try { Files.createDirectories(directory); opened = DriverManager.getConnection("jdbc:sqlite:" + directory.resolve("monitoring.db")); this.database = opened;
            try (Statement sql = database.createStatement()) {
                sql.execute("PRAGMA journal_mode=WAL"); sql.execute("PRAGMA synchronous=NORMAL"); sql.execute("PRAGMA busy_timeout=3000");
                // A user_version above 1 is refused rather than reading an unknown layout; 0 (a
                // new file) and 1 both continue.
                try (ResultSet version = sql.executeQuery("PRAGMA user_version")) { if (version.next() && version.getInt(1) > 1) throw new SQLException("Unsupported monitoring schema"); }
                // t is the start of a minute in epoch milliseconds, and as the primary key it
                // allows one row per minute.
                sql.execute("CREATE TABLE IF NOT EXISTS monitor_samples (t INTEGER PRIMARY KEY, run_id TEXT NOT NULL, servers INTEGER, browsers INTEGER, voice INTEGER, bedrock INTEGER, java_users INTEGER, rx REAL, tx REAL, cpu REAL, heap_used INTEGER, heap_max INTEGER, rss INTEGER, queue_frames INTEGER, drops INTEGER, auth_failures INTEGER, closes INTEGER)");
                // t here is the start of an hour, so each server has one row per hour.
                sql.execute("CREATE TABLE IF NOT EXISTS monitor_server_hours (server_id TEXT NOT NULL, t INTEGER NOT NULL, voice_peak INTEGER NOT NULL, received_bytes INTEGER NOT NULL, sent_bytes INTEGER NOT NULL, rate_peak REAL NOT NULL, PRIMARY KEY(server_id,t))");
                sql.execute("CREATE INDEX IF NOT EXISTS monitor_server_time ON monitor_server_hours(t)");
                // CHECK(id=1) limits the table to a single settings row.
                sql.execute("CREATE TABLE IF NOT EXISTS monitor_settings (id INTEGER PRIMARY KEY CHECK(id=1), value TEXT NOT NULL)");
                sql.execute("CREATE TABLE IF NOT EXISTS admin_audit (id INTEGER PRIMARY KEY AUTOINCREMENT, t INTEGER NOT NULL, action TEXT NOT NULL, target TEXT NOT NULL, outcome TEXT NOT NULL)");
                sql.execute("PRAGMA user_version=1");
            }
            this.settings = defaults();
            // A stored row is validated again; bad JSON or bad values throw a RuntimeException,
            // which the catch below turns into an IOException.
            try (Statement sql = database.createStatement(); ResultSet rows = sql.executeQuery("SELECT value FROM monitor_settings WHERE id=1")) { if (rows.next()) this.settings = validateSettings(new JSONObject(rows.getString(1))); }
        } catch (SQLException | RuntimeException failure) { if (opened != null) try { opened.close(); } catch (SQLException ignored) {} throw new IOException("Could not open private monitoring storage", failure); }
    }
    /**
     * These defaults also fix the exact key set that validateSettings accepts.
     */
    static JSONObject defaults() { return new JSONObject().put("cpuWarningPercent", 85).put("heapWarningPercent", 85).put("queueWarningFrames", 256).put("retentionDays", 30); }
    static JSONObject validateSettings(JSONObject candidate) {
        // The candidate must have exactly the default keys, no more and no fewer.
        JSONObject clean = new JSONObject(); JSONObject defaults = defaults(); if (!candidate.keySet().equals(defaults.keySet())) throw new IllegalArgumentException("invalid_settings");
        // Each value must be a whole number from 1 to its maximum: 90 for retentionDays, 100000
        // for queueWarningFrames and 100 for the rest. For example, 30.0 is stored as 30, 30.5
        // fails the whole-number check, and a retentionDays of 91 fails with
        // invalid_retentionDays.
        for (String key : defaults.keySet()) { Object raw = candidate.opt(key); int maximum = key.equals("retentionDays") ? 90 : key.equals("queueWarningFrames") ? 100_000 : 100; if (!(raw instanceof Number number) || !Double.isFinite(number.doubleValue()) || number.doubleValue() != number.intValue() || number.intValue() < 1 || number.intValue() > maximum) throw new IllegalArgumentException("invalid_" + key); clean.put(key, number.intValue()); }
        return clean;
    }
    /**
     * Returns a copy made by a string round trip, so callers cannot change the held settings.
     */
    synchronized JSONObject settings() { return new JSONObject(settings.toString()); }
    /**
     * The in-memory settings change only after the upsert succeeds; an invalid candidate throws
     * before any write.
     */
    synchronized void saveSettings(JSONObject candidate) throws SQLException { JSONObject clean = validateSettings(candidate); try (PreparedStatement sql = database.prepareStatement("INSERT INTO monitor_settings VALUES(1,?) ON CONFLICT(id) DO UPDATE SET value=excluded.value")) { sql.setString(1, clean.toString()); sql.executeUpdate(); } settings = clean; }
    synchronized void record(JSONObject relay, long now) throws SQLException {
        // now is floored to its minute, so 125_000 becomes 120_000. Further calls within the same
        // minute return without writing. A missing resources, traffic or operations object throws.
        long minute = now / MINUTE * MINUTE; if (minute == lastMinute) return; JSONObject resources = relay.getJSONObject("resources"); JSONObject traffic = relay.getJSONObject("traffic"); JSONObject operations = relay.getJSONObject("operations");
        // Cumulative counters; only the change since the last stored sample is written.
        long drops = operations.optLong("droppedAudioFrames"), failures = operations.optLong("authenticationFailures"), closes = operations.optLong("closedConnections");
        // Auto-commit is turned off so that the sample row and the server rows commit or roll back
        // together.
        database.setAutoCommit(false); Map<String, long[]> nextTraffic = new HashMap<>();
        try {
            // If a row for this minute already exists, for example from an earlier instance,
            // gauges keep the larger value, rates and cpu take the new value, and event deltas are
            // added together. SQLite's multi-argument MAX returns NULL when any argument is NULL,
            // so COALESCE keeps whichever side is not null.
            try (PreparedStatement sql = database.prepareStatement("INSERT INTO monitor_samples VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(t) DO UPDATE SET run_id=excluded.run_id,servers=MAX(servers,excluded.servers),browsers=MAX(browsers,excluded.browsers),voice=MAX(voice,excluded.voice),bedrock=COALESCE(MAX(bedrock,excluded.bedrock),bedrock,excluded.bedrock),java_users=MAX(java_users,excluded.java_users),rx=excluded.rx,tx=excluded.tx,cpu=excluded.cpu,heap_used=MAX(heap_used,excluded.heap_used),heap_max=MAX(heap_max,excluded.heap_max),rss=COALESCE(MAX(rss,excluded.rss),rss,excluded.rss),queue_frames=MAX(queue_frames,excluded.queue_frames),drops=drops+excluded.drops,auth_failures=auth_failures+excluded.auth_failures,closes=closes+excluded.closes")) {
                // rx and tx stay null until traffic reports rateReady. Deltas are clamped at 0, so
                // a counter that falls (previousDrops 10, drops 4) stores 0 instead of -6.
                Object[] values = {minute,runId,relay.optInt("activeServers"),operations.optInt("activeBrowsers"),relay.optInt("activeVoiceUsers"),nullable(relay,"bedrockVoiceUsers"),relay.optInt("nativeJavaVoiceUsers"),traffic.optBoolean("rateReady")?traffic.optDouble("receivedBytesPerSecond"):null,traffic.optBoolean("rateReady")?traffic.optDouble("sentBytesPerSecond"):null,nullable(resources,"relayProcessCpuPercent"),nullable(resources,"jvmHeapUsedBytes"),nullable(resources,"jvmHeapMaxBytes"),nullable(resources,"relayProcessResidentMemoryBytes"),operations.optInt("queuedFrames"),Math.max(0, drops-previousDrops),Math.max(0, failures-previousAuthFailures),Math.max(0, closes-previousCloses)};
                for (int index = 0; index < values.length; index++) sql.setObject(index + 1, values[index]); sql.executeUpdate();
            }
            try (PreparedStatement sql = database.prepareStatement("INSERT INTO monitor_server_hours VALUES(?,?,?,?,?,?) ON CONFLICT(server_id,t) DO UPDATE SET voice_peak=MAX(voice_peak,excluded.voice_peak), received_bytes=received_bytes+excluded.received_bytes,sent_bytes=sent_bytes+excluded.sent_bytes,rate_peak=MAX(rate_peak,excluded.rate_peak)")) {
                // A server seen for the first time uses its current totals as the baseline, so its
                // first delta is 0. Offline servers whose totals have not changed are skipped, but
                // they still enter nextTraffic. Servers missing from this snapshot lose their
                // baseline. The row's t is now floored to the hour.
                for (Object value : relay.getJSONArray("servers")) { JSONObject server = (JSONObject) value; String id = server.getString("id"); long received = server.optLong("receivedBytes"), sent = server.optLong("sentBytes"); nextTraffic.put(id, new long[]{received,sent}); long[] old = previousServerTraffic.getOrDefault(id, new long[]{received,sent}); if (!server.optBoolean("online") && received == old[0] && sent == old[1]) continue; sql.setString(1,id); sql.setLong(2, now / 3_600_000L * 3_600_000L); sql.setInt(3, server.optInt("activeVoiceUsers")); sql.setLong(4, Math.max(0, received - old[0])); sql.setLong(5, Math.max(0, sent - old[1])); sql.setDouble(6, server.optDouble("totalBytesPerSecond", 0)); sql.addBatch(); }
                sql.executeBatch();
            }
            // Baselines advance only after the commit, so a failed transaction leaves them as they
            // were and the next call computes the same deltas again.
            database.commit(); lastMinute = minute; previousDrops = drops; previousAuthFailures = failures; previousCloses = closes; previousServerTraffic.clear(); previousServerTraffic.putAll(nextTraffic);
        } catch (SQLException failure) { database.rollback(); throw failure; } finally { database.setAutoCommit(true); }
        // cleanup runs only for a minute at the top of an hour; for example, minute 3_600_000
        // gives 60 % 60 == 0.
        if ((minute / MINUTE) % 60 == 0) cleanup(now);
    }
    /**
     * isNull is true for both a JSON null and an absent key, so either one is stored as SQL NULL
     * instead of 0.
     */
    private static Object nullable(JSONObject row, String key) { return row.isNull(key) ? null : row.opt(key); }
    synchronized JSONObject history(long seconds, String serverId) throws SQLException {
        // The look-back window is clamped to between 15 minutes and 90 days.
        long now = System.currentTimeMillis(), from = now - Math.clamp(seconds, 15 * 60L, 90 * 86_400L) * 1_000L; JSONArray points = new JSONArray();
        // For a server the raw hourly rows are returned; 2160 is 90 days times 24 hours.
        if (serverId != null) { try (PreparedStatement sql = database.prepareStatement("SELECT * FROM monitor_server_hours WHERE server_id=? AND t>=? ORDER BY t LIMIT 2160")) { sql.setString(1, serverId); sql.setLong(2, from); try (ResultSet rows = sql.executeQuery()) { while(rows.next()) points.put(new JSONObject().put("t", rows.getLong("t")).put("voice", rows.getLong("voice_peak")).put("receivedBytes", rows.getLong("received_bytes")).put("sentBytes", rows.getLong("sent_bytes")).put("ratePeak", rows.getDouble("rate_peak"))); } } return new JSONObject().put("points",points).put("resolutionSeconds",3600).put("retentionDays",settings.getInt("retentionDays")); }
        // The bucket size comes from the unclamped seconds. For example, 86_400 gives 5-minute
        // buckets (288 points), and 90 days at 2 hours gives 1080 points, under the limit of 1500.
        // Integer division floors each t to the start of its bucket.
        long bucket = seconds <= 3600 ? MINUTE : seconds <= 86_400 ? 5*MINUTE : seconds <= 7*86_400 ? 30*MINUTE : 2*3_600_000L; String sqlText = "SELECT (t / ?)*? AS time, MAX(servers) AS servers, MAX(browsers) AS browsers, MAX(voice) AS voice, MAX(bedrock) AS bedrock,MAX(java_users) AS java_users,AVG(rx) AS rx,AVG(tx) AS tx,AVG(cpu) AS cpu,MAX(heap_used) AS heap_used,MAX(heap_max) AS heap_max,MAX(rss) AS rss,MAX(queue_frames) AS queue_frames,SUM(drops) AS drops,SUM(auth_failures) AS auth_failures,SUM(closes) AS closes FROM monitor_samples WHERE t>=? GROUP BY time ORDER BY time LIMIT 1500";
        // SQL NULL is kept as JSON null, so gaps in the data stay apart from zero values.
        try (PreparedStatement sql = database.prepareStatement(sqlText)) { sql.setLong(1,bucket); sql.setLong(2,bucket); sql.setLong(3,from); try (ResultSet rows = sql.executeQuery()) { while(rows.next()) { JSONObject point = new JSONObject().put("t", rows.getLong("time")); for (String field : new String[]{"servers","browsers","voice","bedrock","java_users","rx","tx","cpu","heap_used","heap_max","rss","queue_frames","drops","auth_failures","closes"}) point.put(field, rows.getObject(field) == null ? JSONObject.NULL : rows.getObject(field)); points.put(point); } } }
        // The aggregation label matches the query: gauges use MAX, rates and cpu use AVG, and
        // event counts use SUM.
        return new JSONObject().put("points", points).put("updatedAt", now).put("resolutionSeconds", bucket / 1_000).put("retentionDays", settings.getInt("retentionDays")).put("aggregation", "gauge_max_rates_mean_events_sum");
    }
    synchronized void audit(String action, String target, String outcome) throws SQLException {
        try (PreparedStatement sql = database.prepareStatement("INSERT INTO admin_audit(t,action,target,outcome) VALUES(?,?,?,?)")) { sql.setLong(1,System.currentTimeMillis()); sql.setString(2,action); sql.setString(3,target); sql.setString(4,outcome); sql.executeUpdate(); }
        // After each insert, only the newest 2000 audit rows by id are kept.
        try (Statement sql = database.createStatement()) { sql.executeUpdate("DELETE FROM admin_audit WHERE id NOT IN (SELECT id FROM admin_audit ORDER BY id DESC LIMIT 2000)"); }
    }
    /**
     * Returns the newest 100 entries, newest first.
     */
    synchronized JSONArray auditLog() throws SQLException { JSONArray entries = new JSONArray(); try (Statement sql = database.createStatement(); ResultSet rows = sql.executeQuery("SELECT t,action,target,outcome FROM admin_audit ORDER BY id DESC LIMIT 100")) { while(rows.next()) entries.put(new JSONObject().put("at", rows.getLong(1)).put("action", rows.getString(2)).put("target", rows.getString(3)).put("outcome", rows.getString(4))); } return entries; }
    /**
     * The retention cutoff applies to audit rows too. The table names come only from the fixed
     * array.
     */
    synchronized void cleanup(long now) throws SQLException { long cutoff = now - Duration.ofDays(settings.getInt("retentionDays")).toMillis(); for (String table : new String[]{"monitor_samples","monitor_server_hours","admin_audit"}) try (PreparedStatement sql = database.prepareStatement("DELETE FROM " + table + " WHERE t<?")) { sql.setLong(1, cutoff); sql.executeUpdate(); } }
    /**
     * Close errors are ignored.
     */
    @Override public synchronized void close() { try { database.close(); } catch (SQLException ignored) {} }
}
