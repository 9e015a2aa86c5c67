/*
 * Immutable relay settings, built mainly by fromEnvironment from BSV_RELAY_* variables, some of
 * which fall back to a legacy SVG_RELAY_* name. The shorter constructors fill in defaults: managed
 * hosting, default limits, no trusted proxies, 90 days of inactivity, empty tokens and claim codes
 * off. toString prints only bind address, port and hosting.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

record RelayConfig(String bindAddress, int port, String publicUrl, Path dataDirectory,
                   boolean autoRegister, int maxServers, int maxBrowsers,
                   RelayLimits limits, List<String> trustedProxyCidrs,
                   Duration inactiveRegistrationLifetime, String metricsToken,
                   String adminToken, boolean claimCodesEnabled, RelayHosting hosting) {

    RelayConfig(String bindAddress, int port, String publicUrl, Path dataDirectory,
                boolean autoRegister, int maxServers, int maxBrowsers,
                RelayLimits limits, List<String> trustedProxyCidrs,
                Duration inactiveRegistrationLifetime, String metricsToken,
                String adminToken, boolean claimCodesEnabled) {
        this(bindAddress, port, publicUrl, dataDirectory, autoRegister, maxServers,
                maxBrowsers, limits, trustedProxyCidrs, inactiveRegistrationLifetime,
                metricsToken, adminToken, claimCodesEnabled, RelayHosting.managed());
    }

    RelayConfig(String bindAddress, int port, String publicUrl, Path dataDirectory,
                boolean autoRegister, int maxServers, int maxBrowsers) {
        this(bindAddress, port, publicUrl, dataDirectory, autoRegister, maxServers,
                maxBrowsers, RelayLimits.defaults(), List.of(), Duration.ofDays(90), "", "", false);
    }

    RelayConfig {
        // List.copyOf stores an unmodifiable copy and rejects a null list or null entries.
        trustedProxyCidrs = List.copyOf(trustedProxyCidrs);
    }

    /**
     * Copy with only hosting replaced.
     */
    RelayConfig withHosting(RelayHosting hosting) {
        return new RelayConfig(bindAddress, port, publicUrl, dataDirectory,
                autoRegister, maxServers, maxBrowsers, limits, trustedProxyCidrs,
                inactiveRegistrationLifetime, metricsToken, adminToken,
                claimCodesEnabled, hosting);
    }

    @Override
    public String toString() {
        return "RelayConfig[bind=" + bindAddress + ", port=" + port
                + ", hosting=" + hosting
                + ", credentials=redacted]";
    }

    /**
     * Unset or blank variables take the defaults; integers are clamped, so BSV_RELAY_PORT=70000
     * gives 65535 while "abc" gives 8090. The limit variables have no legacy names, and trailing
     * slashes are stripped from the public URL.
     */
    static RelayConfig fromEnvironment() {
        RelayLimits defaults = RelayLimits.defaults();
        return new RelayConfig(
                value("BSV_RELAY_BIND", "SVG_RELAY_BIND", "127.0.0.1"),
                integer("BSV_RELAY_PORT", "SVG_RELAY_PORT", 8090, 1, 65535),
                trimSlash(value("BSV_RELAY_PUBLIC_URL", "SVG_RELAY_PUBLIC_URL",
                        "https://voice.relay.example")),
                Path.of(value("BSV_RELAY_DATA_DIR",
                        "SVG_RELAY_DATA_DIR", "./data")).toAbsolutePath().normalize(),
                bool("BSV_RELAY_AUTO_REGISTER", "SVG_RELAY_AUTO_REGISTER", true),
                integer("BSV_RELAY_MAX_SERVERS", "SVG_RELAY_MAX_SERVERS", 10_000, 1, 1_000_000),
                integer("BSV_RELAY_MAX_BROWSERS", "SVG_RELAY_MAX_BROWSERS", 10_000, 1, 1_000_000),
                new RelayLimits(
                        integer("BSV_RELAY_NEW_SERVERS_PER_HOUR", "",
                                defaults.newServersPerHour(), 1, 10_000),
                        integer("BSV_RELAY_BROWSER_CONNECTS_PER_MINUTE", "",
                                defaults.browserConnectsPerMinute(), 1, 100_000),
                        integer("BSV_RELAY_PAIRING_ATTEMPTS_PER_MINUTE", "",
                                defaults.pairingAttemptsPerMinute(), 1, 100_000),
                        integer("BSV_RELAY_MAX_UNAUTHENTICATED", "",
                                defaults.maxUnauthenticated(), 1, 100_000),
                        integer("BSV_RELAY_MAX_BROWSERS_PER_IP", "",
                                defaults.maxBrowsersPerIp(), 1, 10_000),
                        integer("BSV_RELAY_MAX_CHANNELS_PER_SERVER", "",
                                defaults.maxChannelsPerServer(), 1, 100_000),
                        integer("BSV_RELAY_OUTBOUND_QUEUE_FRAMES", "",
                                defaults.outboundQueueFrames(), 4, 4096),
                        integer("BSV_RELAY_OUTBOUND_QUEUE_BYTES", "",
                                defaults.outboundQueueBytes(), 64 * 1024, 64 * 1024 * 1024)),
                csv(value("BSV_RELAY_TRUSTED_PROXIES", "", "")),
                Duration.ofDays(integer("BSV_RELAY_INACTIVE_REGISTRATION_DAYS",
                        "", 90, 1, 3650)),
                secret("BSV_RELAY_METRICS_TOKEN"),
                secret("BSV_RELAY_ADMIN_TOKEN"),
                bool("BSV_RELAY_CLAIM_CODES", "", false));
    }

    /**
     * The legacy key is consulted only when the primary is unset or blank and a legacy name is
     * given; the result is trimmed.
     */
    private static String value(String key, String legacyKey, String fallback) {
        String configured = System.getenv(key);
        if ((configured == null || configured.isBlank()) && !legacyKey.isBlank()) {
            configured = System.getenv(legacyKey);
        }
        return configured == null || configured.isBlank() ? fallback : configured.trim();
    }

    // Tokens shorter than 32 characters are treated as not configured.
    private static String secret(String key) {
        String configured = value(key, "", "");
        return configured.length() >= 32 ? configured : "";
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so a set value like "yes" yields
     * false rather than the fallback.
     */
    private static boolean bool(String key, String legacyKey, boolean fallback) {
        String configured = value(key, legacyKey, "");
        return configured.isBlank() ? fallback : Boolean.parseBoolean(configured);
    }

    /**
     * Unparseable text returns the fallback directly, so it is never clamped; parseable values are
     * clamped to min..max.
     */
    private static int integer(String key, String legacyKey, int fallback, int min, int max) {
        try {
            return Math.clamp(Integer.parseInt(value(key, legacyKey, String.valueOf(fallback))),
                    min, max);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static List<String> csv(String value) {
        if (value == null || value.isBlank()) return List.of();
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(entry -> !entry.isBlank())
                .toList();
    }

    private static String trimSlash(String value) {
        var result = value;
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

}
