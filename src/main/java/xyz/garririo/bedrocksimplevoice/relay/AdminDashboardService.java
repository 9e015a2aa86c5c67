/*
 * Samples relay state, installation diagnostics and traffic rates on one daemon thread every five
 * seconds. It caches the results in volatile fields and serves every dashboard view (overview,
 * components, warnings, paginated tables, item detail, system settings) from those cached
 * snapshots rather than live reads. Each sample also tries to persist the relay snapshot to the
 * monitoring store. Storage and sampling failures flip health flags that drive staleness,
 * component status and warnings instead of propagating. The store is null when it could not be
 * opened: settings then fall back to defaults and store-dependent calls throw SQLException. Call
 * start to begin sampling; close stops the worker before closing the store.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AutoCloseable so that close can stop the sampling thread and then release the monitoring store.
 */
final class AdminDashboardService implements AutoCloseable {
    @FunctionalInterface
    interface SnapshotSource {
        /**
         * Supplies the relay snapshot for each sample; any exception it throws is caught in sample
         * and marks sampling unhealthy.
         */
        JSONObject read() throws Exception;
    }

    private final RelayConfig config;
    private final RelayMetrics metrics;
    private final DiagnosticsStore diagnostics;
    private final SnapshotSource source;
    private final AdminMonitoringStore store;
    /**
     * A single thread means samples never overlap; daemon so the sampler alone does not keep the
     * JVM running.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "bsv-relay-monitoring");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Replaced as a whole on each sample; readers such as overview copy the reference into a local
     * first so one call sees one snapshot.
     */
    private volatile JSONObject relay = new JSONObject();
    /**
     * Starts with an empty servers array so getJSONArray("servers") in latestErrors and
     * installationRows works before the first sample.
     */
    private volatile JSONObject installations = new JSONObject().put("servers", new JSONArray());
    /**
     * Stays 0 until the first sample assigns it; components treats 0 as not current.
     */
    private volatile long updatedAt;
    private volatile long errors24h;
    /**
     * Both flags start true so the first failure is logged once; repeated failures are not logged
     * again until a success resets the flag.
     */
    private volatile boolean storageHealthy = true;
    private volatile boolean samplingHealthy = true;
    private volatile JSONObject installationCounts = new JSONObject();
    private volatile JSONArray recentErrors = new JSONArray();

    /**
     * A failed store open does not abort construction: store stays null and storageHealthy starts
     * false.
     */
    AdminDashboardService(RelayConfig config, RelayMetrics metrics, DiagnosticsStore diagnostics, SnapshotSource source) throws IOException {
        this.config = config;
        this.metrics = metrics;
        this.diagnostics = diagnostics;
        this.source = source;
        AdminMonitoringStore opened = null;
        try { opened = new AdminMonitoringStore(config.dataDirectory()); }
        catch (IOException failure) {
            storageHealthy = false;
            RelayLog.warning("monitoring_storage_unavailable", "reason", failure.getClass().getSimpleName());
        }
        this.store = opened;
    }

    void start() {
        // One synchronous sample first so views have data immediately; the fixed delay is then
        // measured from the end of each sample.
        sample();
        worker.scheduleWithFixedDelay(this::sample, 5L, 5L, TimeUnit.SECONDS);
    }

    private void sample() {
        try {
            metrics.sampleTrafficRates();
            // Every input is read and the summary computed before any field is assigned, so a
            // failing read leaves the previous cached values in place.
            JSONObject fresh = source.read();
            JSONObject reports = diagnostics.dashboard();
            long now = System.currentTimeMillis();
            JSONObject summary = installationSummary(reports);
            // The order matters: installations is assigned before latestErrors runs, because
            // latestErrors reads that field.
            relay = fresh; installations = reports; installationCounts = summary; recentErrors = latestErrors();
            updatedAt = now; errors24h = diagnostics.errorIncreases(now - Duration.ofHours(24L).toMillis());
            // Storage has its own catch so a write failure marks only storage unhealthy, not the
            // sample stale; a null store reaches this catch through requireStore's SQLException.
            try { requireStore().record(fresh, now); storageHealthy = true; }
            catch (SQLException failure) {
                // Logs only on the transition from healthy to unhealthy.
                if (storageHealthy) RelayLog.warning("monitoring_storage_unavailable", "reason", failure.getClass().getSimpleName());
                storageHealthy = false;
            }
            samplingHealthy = true;
        } catch (Exception failure) {
            // Any other failure, including from source or diagnostics, marks sampling unhealthy,
            // which makes overview, components and warnings report stale data.
            if (samplingHealthy) RelayLog.warning("monitoring_sample_failed", "reason", failure.getClass().getSimpleName());
            samplingHealthy = false;
        }
    }

    JSONObject overview() {
        JSONObject snapshot = relay;
        JSONObject result = new JSONObject();
        // Every top-level snapshot key except servers is copied; per-server rows are served
        // through table instead.
        for (String key : snapshot.keySet()) if (!key.equals("servers")) result.put(key, snapshot.get(key));
        // Stale once sampling failed or more than 20 seconds passed, i.e. about four missed
        // 5-second samples.
        result.put("updatedAt", updatedAt)
                .put("stale", !samplingHealthy || System.currentTimeMillis() - updatedAt > 20_000L)
                .put("installations", installationCounts)
                .put("errors24h", errors24h)
                .put("settings", settings())
                .put("components", components())
                .put("warnings", warnings())
                .put("latestErrors", recentErrors)
                .put("counterScope", "current_relay_process")
                .put("historyScope", "persistent_minute_samples");
        return result;
    }

    /**
     * Only rows with online true count toward active and the user sums; total counts all rows.
     * Example: three rows, two online with bedrockVoiceUsers 4 and 1, gives active 2, total 3,
     * bedrockVoiceUsers 5.
     */
    private static JSONObject installationSummary(JSONObject data) {
        long bedrock = 0, javaVoice = 0, browsers = 0; int active = 0; boolean available = false;
        JSONArray rows = data.optJSONArray("servers");
        if (rows != null) for (Object value : rows) {
            JSONObject row = (JSONObject) value; if (!row.optBoolean("online")) continue;
            active++; bedrock += row.optInt("bedrockVoiceUsers"); javaVoice += row.optInt("javaVoiceUsers");
            // bedrockMetricsAvailable becomes true if any online row reports it.
            browsers += row.optInt("browserVoiceUsers"); available |= row.optBoolean("bedrockMetricsAvailable");
        }
        return new JSONObject().put("active", active).put("total", rows == null ? 0 : rows.length())
                .put("lifetimeTotal", data.opt("lifetimeTotal")).put("lifetimeTrackingSince", data.opt("lifetimeTrackingSince"))
                .put("onlinePlayers", data.optLong("onlinePlayers")).put("bedrockVoiceUsers", bedrock)
                .put("javaVoiceUsers", javaVoice).put("browserVoiceUsers", browsers)
                .put("bedrockMetricsAvailable", available).put("truncated", data.optBoolean("truncated"));
    }

    private JSONArray latestErrors() {
        // Min-heap on lastSeen that keeps only the six most recent errors across all installations.
        PriorityQueue<JSONObject> errors = new PriorityQueue<>(Comparator.comparingLong((JSONObject row) -> row.optLong("lastSeen")));
        for (Object entry : installations.getJSONArray("servers")) {
            JSONObject row = (JSONObject) entry;
            for (Object value : row.optJSONArray("errors") == null ? new JSONArray() : row.getJSONArray("errors")) {
                JSONObject error = (JSONObject) value;
                // Once six are kept, an error no newer than the oldest kept is skipped; on a tie
                // with the oldest the entry already kept wins.
                if (errors.size() >= 6 && error.optLong("lastSeen") <= errors.peek().optLong("lastSeen")) continue;
                // Copied so adding installationId does not change the cached installations
                // snapshot.
                errors.add(copy(error).put("installationId", row.getString("id")));
                if (errors.size() > 6) errors.poll();
            }
        }
        List<JSONObject> latest = new ArrayList<>(errors);
        // Iterating a PriorityQueue gives no sorted order, so the survivors are sorted newest
        // first here.
        latest.sort(Comparator.comparingLong((JSONObject row) -> row.optLong("lastSeen")).reversed());
        return new JSONArray(latest);
    }

    JSONArray components() {
        long age = System.currentTimeMillis() - updatedAt;
        // Current requires a successful last sample, at least one sample, and data younger than 20
        // seconds.
        boolean current = samplingHealthy && updatedAt > 0 && age < 20_000L;
        JSONArray components = new JSONArray();
        boolean restarting = relay.optBoolean("draining");
        // Draining marks the relay degraded even when data is current.
        components.put(component("relay", "Relay-Dienst", current && !restarting ? "operational" : "degraded", restarting ? "Relay nimmt vor dem Neustart keine neuen Sessions an" : "Betriebszähler und Prozessmessung"));
        components.put(component("database", "Monitoring-Datenbank", storageHealthy ? "operational" : "error", "SQLite-Schreibvorgang des letzten Samples"));
        // Registry is unknown when data is not current; otherwise registryReady decides between
        // operational and error.
        components.put(component("registry", "Registrierungsdatenbank", !current ? "unknown" : relay.optBoolean("registryReady") ? "operational" : "error", "Readiness der SQLite-Registrierung und ihres Datenbank-Workers"));
        components.put(component("websocket", "Browser-WebSockets", current ? "operational" : "unknown", "Aktive Verbindungen und begrenzte Ausgangsqueues"));
        // Judged only by activeServers, regardless of freshness; zero servers gives unknown rather
        // than error.
        components.put(component("backends", "Minecraft-Backends", relay.optInt("activeServers") > 0 ? "operational" : "unknown", "Authentifizierte Relay-Kontrollverbindungen"));
        components.put(component("pairing", "Pairing-Routing", !current ? "unknown" : restarting || !relay.optBoolean("registryReady") ? "degraded" : "operational", "Routing im Relay; die Spielerauthentifizierung erfolgt im Plugin"));
        // Always unknown, because plugin readiness is checked on each backend.
        components.put(component("svc", "Simple Voice Chat", "unknown", "Die Bereitschaft jedes Minecraft-Plugins ist zentral nicht vollständig messbar. /voice diagnose auf dem Backend prüfen."));
        return components;
    }

    private static JSONObject component(String id, String name, String status, String detail) { return new JSONObject().put("id", id).put("name", name).put("status", status).put("detail", detail); }

    JSONArray warnings() {
        JSONArray result = new JSONArray();
        // Thresholds come from the store's settings, or the defaults when the store is null.
        JSONObject settings = settings(); JSONObject resources = relay.optJSONObject("resources"); JSONObject operations = relay.optJSONObject("operations");
        if (!samplingHealthy || System.currentTimeMillis() - updatedAt > 20_000) result.put("Messwerte sind veraltet. Die Verbindung wird automatisch erneut geprüft.");
        if (!storageHealthy) result.put("Die Monitoring-Historie kann derzeit nicht geschrieben werden.");
        if (installations.optBoolean("truncated")) result.put("Die Installationsübersicht ist auf die 5.000 zuletzt gemeldeten Installationen begrenzt. Diagnosezahlen zeigen nur diesen Ausschnitt.");
        if (resources != null) {
            // The isNull check plus the -1 default mean a missing or null CPU value never triggers
            // the warning.
            if (!resources.isNull("relayProcessCpuPercent") && resources.optDouble("relayProcessCpuPercent", -1) >= settings.getInt("cpuWarningPercent")) result.put("Die CPU-Auslastung des Relay-Prozesses liegt über der Warnschwelle.");
            // The max > 0 guard avoids dividing by zero; e.g. 900 of 1000 heap bytes gives 90.0,
            // compared against heapWarningPercent.
            if (resources.optLong("jvmHeapMaxBytes") > 0 && 100.0 * resources.optLong("jvmHeapUsedBytes") / resources.optLong("jvmHeapMaxBytes") >= settings.getInt("heapWarningPercent")) result.put("Der JVM-Heap liegt über der Warnschwelle.");
        }
        if (operations != null && operations.optInt("queuedFrames") >= settings.getInt("queueWarningFrames")) result.put("Die Ausgangsqueues liegen über der Warnschwelle. Langsame Clients können Audioverluste verursachen.");
        return result;
    }

    /**
     * Copies each relay server row, adds an outdated flag against the relay version, and nulls
     * metrics that cannot be trusted.
     */
    private List<JSONObject> relayRows() {
        JSONArray array = relay.optJSONArray("servers"); if (array == null) return List.of();
        List<JSONObject> result = new ArrayList<>();
        for (Object value : array) {
            JSONObject row = copy((JSONObject) value);
            row.put("outdated", olderVersion(row.optString("pluginVersion"), relay.optString("relayVersion")));
            // Per-second rates are nulled until traffic reports rateReady.
            if (!relay.optJSONObject("traffic").optBoolean("rateReady")) for (String key : List.of("receivedBytesPerSecond", "sentBytesPerSecond", "totalBytesPerSecond")) row.put(key, JSONObject.NULL);
            // Without diagnostics every player count is nulled; with diagnostics but no Bedrock
            // metrics only the Bedrock-specific fields are.
            if (!row.optBoolean("diagnosticsAvailable")) for (String key : List.of("onlinePlayers", "bedrockOnlinePlayers", "bedrockPlayersWithoutVoice", "onlinePlayersPeak", "bedrockVoicePeak", "bedrockVoiceUsers")) row.put(key, JSONObject.NULL);
            else if (!row.optBoolean("bedrockMetricsAvailable")) for (String key : List.of("bedrockOnlinePlayers", "bedrockPlayersWithoutVoice", "bedrockVoicePeak", "bedrockVoiceUsers")) row.put(key, JSONObject.NULL);
            result.add(row);
        }
        return result;
    }

    private List<JSONObject> installationRows() {
        List<JSONObject> result = new ArrayList<>();
        // Relay server rows indexed by installationId; rows with a blank installationId are
        // ignored.
        Map<String, JSONObject> verified = new HashMap<>();
        JSONArray relayRows = relay.optJSONArray("servers");
        if (relayRows != null) for (Object value : relayRows) {
            JSONObject row = (JSONObject) value;
            if (!row.optString("installationId").isBlank()) verified.put(row.optString("installationId"), row);
        }
        for (Object value : installations.getJSONArray("servers")) {
            JSONObject row = copy((JSONObject) value);
            JSONObject server = verified.get(row.getString("id"));
            // Linked only when both sides agree: the relay row claims this installation and the
            // installation names that relay row's id as relayServerId.
            boolean linked = server != null && server.optString("id").equals(row.optString("relayServerId"));
            row.put("linkedRelayId", linked ? server.getString("id") : JSONObject.NULL);
            row.put("outdated", olderVersion(row.optString("productVersion"), relay.optString("relayVersion")));
            // errorCount sums occurrences across the row's errors, not the number of distinct
            // errors.
            long errors = 0; for (Object error : row.optJSONArray("errors") == null ? new JSONArray() : row.getJSONArray("errors")) errors += ((JSONObject) error).optLong("occurrences");
            row.put("errorCount", errors);
            result.add(row);
        }
        return result;
    }

    JSONObject table(String kind, Map<String, String> query) throws DiagnosticsStore.ApiException {
        List<JSONObject> rows;
        // Unknown kinds throw IllegalArgumentException; errors are read from diagnostics over the
        // requested range, defaulting to 24 hours.
        if (kind.equals("servers")) rows = relayRows();
        else if (kind.equals("installations")) rows = installationRows();
        else if (kind.equals("errors")) {
            rows = new ArrayList<>(); long from = System.currentTimeMillis() - rangeSeconds(query.get("range")) * 1000L;
            for (Object value : diagnostics.errorRows(from)) rows.add((JSONObject) value);
        }
        else throw new IllegalArgumentException("unknown_collection");
        // For errors, truncation is inferred when the row count reaches 20,000.
        return paginate(rows, query).put("updatedAt", updatedAt)
                .put("truncated", kind.equals("errors") ? rows.size() >= 20_000 : kind.equals("installations") && installations.optBoolean("truncated"));
    }

    static JSONObject paginate(List<JSONObject> all, Map<String, String> query) {
        // Search text longer than 128 characters throws query_too_long; matching is a
        // case-insensitive substring test over the listed keys.
        String search = limited(query.getOrDefault("q", ""), 128).toLowerCase(Locale.ROOT);
        String status = query.getOrDefault("status", "all"); String platform = query.getOrDefault("platform", "all");
        String version = query.getOrDefault("version", "all"); String component = query.getOrDefault("component", "all");
        List<JSONObject> rows = all.stream().filter(row -> {
            if (status.equals("active") && !row.optBoolean("online")) return false;
            if (status.equals("offline") && row.optBoolean("online")) return false;
            if (status.equals("outdated") && !row.optBoolean("outdated")) return false;
            if (!platform.equals("all") && !platform.equals(row.optString("platform"))) return false;
            // The version filter matches productVersion, falling back to pluginVersion for rows
            // without it.
            if (!version.equals("all") && !version.equals(row.optString("productVersion", row.optString("pluginVersion")))) return false;
            if (!component.equals("all") && !component.equals(row.optString("component"))) return false;
            if (search.isEmpty()) return true;
            return List.of("id", "name", "installationId", "productVersion", "pluginVersion", "platform", "component", "operation", "exceptionType")
                    .stream().anyMatch(key -> row.optString(key).toLowerCase(Locale.ROOT).contains(search));
        }).collect(Collectors.toCollection(ArrayList::new));
        Set<String> allowedSorts = Set.of("name", "id", "lastSeen", "activeVoiceUsers", "totalVoiceUsers", "onlinePlayers", "totalBytes", "totalBytesPerSecond", "productVersion", "pluginVersion", "platform", "errorCount", "recentCount", "occurrences", "component");
        String sort = query.getOrDefault("sort", "id");
        // Only whitelisted keys may be sorted on; anything else throws invalid_sort.
        if (!allowedSorts.contains(sort)) throw new IllegalArgumentException("invalid_sort");
        int direction = query.getOrDefault("direction", "asc").equals("desc") ? -1 : 1;
        // Values compare numerically only when both are numbers, otherwise as case-insensitive
        // strings. Ties fall back to ascending id whatever the direction, so paging order stays
        // stable.
        rows.sort((left, right) -> { Object a = left.opt(sort), b = right.opt(sort); int compare;
            if (a instanceof Number x && b instanceof Number y) compare = Double.compare(x.doubleValue(), y.doubleValue());
            else compare = left.optString(sort).compareToIgnoreCase(right.optString(sort)); return compare == 0 ? left.optString("id").compareTo(right.optString("id")) : compare * direction; });
        // Invalid limit or page values fall back to 25 and 1 before clamping. Example: 53 rows
        // with limit 25 gives 3 pages, and page 3 starts at 50 and holds rows 50 to 52. An empty
        // list still gives pages 1 and an empty slice.
        int size = Math.clamp(integer(query.get("limit"), 25), 1, 100), pages = Math.max(1, (rows.size() + size - 1) / size);
        int page = Math.clamp(integer(query.get("page"), 1), 1, pages), start = (page - 1) * size;
        // Facets are built from the unfiltered rows, so filter choices do not shrink as filters
        // apply; each is sorted and capped at 200 values.
        JSONObject facets = new JSONObject(); for (String field : List.of("platform", "productVersion", "pluginVersion", "component")) {
            TreeSet<String> values = new TreeSet<>();
            all.forEach(row -> { String value = row.optString(field); if (!value.isBlank()) values.add(value); });
            facets.put(field, new JSONArray(values.stream().limit(200).toList()));
        }
        return new JSONObject().put("rows", new JSONArray(rows.subList(start, Math.min(rows.size(), start + size))))
                .put("total", rows.size()).put("unfilteredTotal", all.size()).put("page", page).put("pages", pages).put("limit", size).put("facets", facets);
    }

    JSONObject detail(String kind, String id) throws SQLException, DiagnosticsStore.ApiException {
        // UUID.fromString rejects a non-UUID id with IllegalArgumentException before any lookup.
        // Any kind other than servers reads installation rows.
        UUID.fromString(id); List<JSONObject> rows = kind.equals("servers") ? relayRows() : installationRows();
        JSONObject row = rows.stream().filter(item -> id.equals(item.optString("id"))).findFirst().orElse(null);
        // Null tells the caller nothing matched.
        if (row == null) return null;
        JSONObject result = new JSONObject().put("item", row);
        // Server detail adds the last 86,400 seconds of that server's history and needs the store.
        if (kind.equals("servers")) result.put("history", requireStore().history(86_400L, id));
        // Installations use their own id; servers use their installationId only when diagnostics
        // are available. Blank skips the error lookup.
        String installationId = kind.equals("installations") ? id : row.optBoolean("diagnosticsAvailable") ? row.optString("installationId") : "";
        JSONArray errors = new JSONArray();
        // Scans all errors from the last 30 days and keeps those whose installationId matches.
        if (!installationId.isBlank()) for (Object value : diagnostics.errorRows(System.currentTimeMillis() - Duration.ofDays(30).toMillis())) {
            JSONObject error = (JSONObject) value;
            if (installationId.equals(error.optString("installationId"))) errors.put(error);
        }
        return result.put("errors", errors);
    }

    JSONObject system() throws SQLException {
        // The audit log is an empty array when the store is null, so system still answers without
        // storage.
        return new JSONObject().put("components", components()).put("settings", settings()).put("audit", store == null ? new JSONArray() : store.auditLog())
                .put("configuration", new JSONObject().put("publicUrl", config.publicUrl()).put("port", config.port()).put("automaticRegistration", config.autoRegister())
                        .put("maxServers", config.maxServers()).put("maxBrowsers", config.maxBrowsers()).put("channelsPerServer", config.limits().maxChannelsPerServer())
                        .put("queueFramesPerSocket", config.limits().outboundQueueFrames()).put("queueBytesPerSocket", config.limits().outboundQueueBytes())
                        .put("sampleSeconds", 5).put("persistentSampleSeconds", 60).put("serverHistoryResolutionSeconds", 3600));
    }

    private JSONObject settings() { return store == null ? AdminMonitoringStore.defaults() : store.settings(); }
    private AdminMonitoringStore requireStore() throws SQLException { if (store == null) throw new SQLException("Monitoring storage unavailable"); return store; }
    JSONObject history(String range) throws SQLException { return requireStore().history(rangeSeconds(range), null); }
    /**
     * Settings are saved and cleanup runs with the current time; store is non-null here because
     * requireStore returned.
     */
    void settings(JSONObject settings) throws SQLException { requireStore().saveSettings(settings); store.cleanup(System.currentTimeMillis()); }
    void audit(String action, String target, String outcome) throws SQLException { requireStore().audit(action, target, outcome); }
    /**
     * Null or unrecognised ranges map to 24 hours.
     */
    static long rangeSeconds(String range) { return switch (range == null ? "24h" : range) { case "live" -> 900L; case "1h" -> 3_600L; case "7d" -> 604_800L; case "30d" -> 2_592_000L; default -> 86_400L; }; }
    /**
     * Null or non-numeric input makes parseInt throw NumberFormatException, so the fallback is
     * returned.
     */
    private static int integer(String raw, int fallback) { try { return Integer.parseInt(raw); } catch (RuntimeException invalid) { return fallback; } }
    private static String limited(String raw, int maximum) { if (raw.length() > maximum) throw new IllegalArgumentException("query_too_long"); return raw; }
    /**
     * Shallow top-level copy: new keys can be put without touching the original, but nested
     * objects are shared.
     */
    private static JSONObject copy(JSONObject original) { JSONObject result = new JSONObject(); original.keySet().forEach(key -> result.put(key, original.get(key))); return result; }

    // Semantic version comparison; a release ranks above its alpha, beta and rc pre-releases.
    static boolean olderVersion(String candidate, String current) {
        // Build metadata after + is ignored. Example: 1.2.0-beta.3 against 1.2.0 has equal cores,
        // stage 1 against 3, so it returns true. Any string that does not match returns false.
        Pattern pattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(?:-(alpha|beta|rc)\\.(\\d+))?(?:\\+.*)?$");
        Matcher candidateParts = pattern.matcher(candidate), currentParts = pattern.matcher(current);
        if (!candidateParts.matches() || !currentParts.matches()) return false;
        try {
            for (int group = 1; group <= 3; group++) { int comparison = Long.compare(Long.parseLong(candidateParts.group(group)), Long.parseLong(currentParts.group(group))); if (comparison != 0) return comparison < 0; }
            int candidateStage = candidateParts.group(4) == null ? 3 : List.of("alpha", "beta", "rc").indexOf(candidateParts.group(4));
            int currentStage = currentParts.group(4) == null ? 3 : List.of("alpha", "beta", "rc").indexOf(currentParts.group(4));
            if (candidateStage != currentStage) return candidateStage < currentStage;
            // When both are releases (stage 3) they are equal and this returns false; otherwise
            // the pre-release numbers decide.
            return candidateStage < 3 && Long.parseLong(candidateParts.group(5)) < Long.parseLong(currentParts.group(5));
        } catch (NumberFormatException invalid) { return false; }
    }

    @Override public void close() {
        // shutdownNow interrupts a running sample, then waits up to five seconds before the store
        // is closed.
        worker.shutdownNow();
        try { worker.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        if (store != null) store.close();
    }
}
