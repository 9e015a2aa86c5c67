/*
 * Writes one JSON line per event, INFO to standard output and WARN or ERROR to standard error,
 * filtered by a process-wide minimum level set through configure. Fields come as alternating key
 * and value arguments. Keys that look like credentials or payloads are dropped, and every string
 * has its control characters removed and is cut to 160 characters.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.io.PrintStream;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class RelayLog {
    private static volatile String minimumLevel = "INFO";
    /**
     * Any string is accepted; values other than WARN or ERROR let every level through.
     */
    static void configure(String level) { minimumLevel = level; }
    private RelayLog() {}

    static void info(String event, Object... fields) { write(System.out, "INFO", event, fields); }
    static void warning(String event, Object... fields) { write(System.err, "WARN", event, fields); }
    static void error(String event, Object... fields) { write(System.err, "ERROR", event, fields); }

    private static void write(PrintStream target, String level, String event, Object... fields) {
        if ("ERROR".equals(minimumLevel) && !"ERROR".equals(level)) return;
        if ("WARN".equals(minimumLevel) && "INFO".equals(level)) return;
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("timestamp", Instant.now().toString());
        values.put("level", level);
        values.put("event", sanitize(event));
        // Reads key and value pairs; a trailing key without a value is dropped.
        for (int index = 0; index + 1 < fields.length; index += 2) {
            var key = sanitize(String.valueOf(fields[index]));
            // Case-insensitive substring match, so keys such as authCode or payloadSize are left
            // out.
            if (!key.matches("(?i).*(token|secret|password|code|audio|payload).*")) values.put(key, sanitizeValue(fields[index + 1]));
        }
        // JSONObject escapes values correctly and never receives secret-like keys.
        target.println(new JSONObject(values));
    }

    /** Keeps numbers and booleans; everything else becomes a sanitized string. */
    private static Object sanitizeValue(Object value) {
        return value instanceof Number || value instanceof Boolean ? value : sanitize(String.valueOf(value));
    }

    private static String sanitize(String value) {
        // null becomes an empty string before the length cap.
        var cleaned = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "");
        return cleaned.substring(0, Math.min(160, cleaned.length()));
    }
}
