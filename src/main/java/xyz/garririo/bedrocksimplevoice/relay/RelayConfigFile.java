/*
 * Builds a RelayConfig from a YAML file. If the file is missing, it first writes a built-in
 * template containing a freshly generated random secret. The file is size-capped, parsed with a
 * restricted SnakeYAML loader, flattened into dotted keys and checked against a fixed key set.
 * Each setting is resolved through value: an environment variable wins over the YAML entry, which
 * wins over a built-in default. The integer, limit and bool helpers add parsing and range checks,
 * and their errors are rethrown as IOException.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

final class RelayConfigFile {
    /**
     * These are the flattened keys that load accepts. Any other key is rejected unless it starts
     * with authentication.networks.
     */
    private static final Set<String> KEYS = Set.of(
            "mode", "server.bind-address", "server.port", "server.public-url", "server.data-directory",
            "authentication.network-id", "authentication.secret", "authentication.auto-register",
            "limits.auth-attempts-per-minute", "limits.max-servers", "limits.max-browsers",
            "limits.new-servers-per-hour", "limits.browser-connects-per-minute",
            "limits.pairing-attempts-per-minute", "limits.max-unauthenticated", "limits.max-browsers-per-ip",
            "limits.max-channels-per-server", "limits.outbound-queue-frames", "limits.outbound-queue-bytes",
            "timeouts.heartbeat-seconds", "timeouts.control-timeout-seconds",
            "timeouts.inactive-registration-days", "reverse-proxy.trusted-proxies", "health.enabled",
            "logging.level"
    );

    static RelayConfig load(Path sourcePath, Map<String, String> environment) throws IOException {
        // Making the path absolute keeps getParent non-null even for a bare file name, and the
        // data directory is later resolved against that parent.
        Path path = sourcePath.toAbsolutePath().normalize();
        Files.createDirectories(path.getParent());
        if (!Files.exists(path)) {
            // Thirty-two random bytes become 43 URL-safe Base64 characters without padding, and
            // these replace the placeholder in the template.
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            try (InputStream input = RelayConfigFile.class.getResourceAsStream("/relay-config.yml")) {
                if (input == null) throw new IOException("Missing built-in relay-config.yml.");
                String document = new String(input.readAllBytes(), StandardCharsets.UTF_8).replace(
                        "@@GENERATED_SECRET@@", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
                // The file is created owner-only before anything is written. Filesystems without
                // POSIX attributes throw UnsupportedOperationException, and then a plain file is
                // created instead.
                try { Files.createFile(path, PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rw-------"))); }
                catch (UnsupportedOperationException ignored) { Files.createFile(path); }
                Files.writeString(path, document, StandardCharsets.UTF_8);
            }
        }
        // The size is checked before parsing, matching the 65,536 code point limit set on the
        // loader below.
        if (Files.size(path) > 65536) throw new IOException("Relay configuration exceeds 64 KiB.");

        Map<String, Object> values = new LinkedHashMap<>();
        LoaderOptions options = new LoaderOptions();
        // Duplicate keys, YAML aliases, oversized input and nesting deeper than eight levels all
        // make the loader throw.
        options.setAllowDuplicateKeys(false);
        options.setMaxAliasesForCollections(0);
        options.setCodePointLimit(65_536);
        options.setNestingDepthLimit(8);
        try (InputStream input = Files.newInputStream(path)) {
            Object root = new Yaml(new SafeConstructor(options)).load(input);
            // An empty file loads as null, so it fails this check like a top-level list or scalar
            // would.
            if (!(root instanceof Map<?, ?> map)) throw new IOException("Relay configuration must be a YAML mapping.");
            flatten("", map, values);
        } catch (RuntimeException error) {
            throw new IOException("Invalid relay YAML; check syntax, duplicate keys and scalar values.");
        }

        Map<String, String> env = environment;
        for (String key : values.keySet()) {
            // A misspelled key such as server.prot stops loading instead of being silently
            // ignored.
            if (!KEYS.contains(key) && !key.startsWith("authentication.networks.")) {
                throw new IOException("Unknown relay setting. Compare the YAML keys with the documented relay-config.yml template.");
            }
        }
        String mode = value(values, env, "mode", "BSV_RELAY_MODE", "self-hosted");
        if (!mode.equals("managed") && !mode.equals("self-hosted")) {
            throw new IOException("mode must be managed or self-hosted.");
        }
        String publicUrl = value(values, env, "server.public-url", "BSV_RELAY_PUBLIC_URL", "http://localhost:8090");
        validatePublicUrl(publicUrl);
        Map<String, String> networkSecrets = new LinkedHashMap<>();
        // Only self-hosted mode fills networkSecrets, so managed mode hands RelayHosting an empty
        // map.
        if (mode.equals("self-hosted")) {
            String secret = value(values, env, "authentication.secret", "BSV_RELAY_SECRET", "");
            // When BSV_RELAY_SECRET_FILE is set, the secret file overrides both the YAML secret
            // and BSV_RELAY_SECRET. Trimming drops a trailing newline, and files over 1024 bytes
            // are refused.
            if (env.containsKey("BSV_RELAY_SECRET_FILE")) {
                Path secretFile = Path.of(env.get("BSV_RELAY_SECRET_FILE"));
                if (Files.size(secretFile) > 1024) throw new IOException("Relay secret file is too large.");
                secret = Files.readString(secretFile).trim();
            }
            String networkId = value(values, env, "authentication.network-id", "BSV_RELAY_NETWORK_ID", "default-network");
            // The primary network goes in first. An authentication.networks entry with the same id
            // then overwrites it, because put replaces existing values.
            networkSecrets.put(networkId, secret);
            values.forEach((key, value) -> {
                // String.valueOf turns numeric or boolean YAML values into text, so a secret
                // written as a bare number still works.
                if (key.startsWith("authentication.networks.")) networkSecrets.put(key.substring("authentication.networks.".length()), String.valueOf(value));
            });
        }

        try {
            RelayLimits defaults = RelayLimits.defaults();
            // Blank or absent tokens pass this check. A non-blank token shorter than 32 characters
            // is rejected.
            for (String tokenVariable : List.of("BSV_RELAY_METRICS_TOKEN", "BSV_RELAY_ADMIN_TOKEN")) {
                if (env.containsKey(tokenVariable) && !env.get(tokenVariable).isBlank() && env.get(tokenVariable).length() < 32) {
                    throw new IllegalArgumentException(tokenVariable + " must have at least 32 characters.");
                }
            }
            // The proxies must be one comma-separated string, since flatten rejects YAML lists.
            // For example, two addresses separated by ", " yield two trimmed entries, and empty
            // pieces are dropped.
            List<String> trustedProxies = Arrays.stream(value(values, env, "reverse-proxy.trusted-proxies", "BSV_RELAY_TRUSTED_PROXIES", "").split(","))
                    .map(String::trim).filter(entry -> !entry.isBlank()).toList();
            // The instance is discarded. It is built here only so that an IllegalArgumentException
            // from its constructor is reported through the catch below.
            new ClientAddressResolver(trustedProxies);

            // An absolute data directory replaces the config directory through resolve, while a
            // relative one such as the default data sits beside the config file.
            return new RelayConfig(
                    value(values, env, "server.bind-address", "BSV_RELAY_BIND", "127.0.0.1"),
                    integer(values, env, "server.port", "BSV_RELAY_PORT", 8090, 1, 65_535),
                    publicUrl,
                    path.getParent().resolve(value(values, env, "server.data-directory", "BSV_RELAY_DATA_DIR", "data")).normalize(),
                    bool(values, env, "authentication.auto-register", "BSV_RELAY_AUTO_REGISTER", true),
                    integer(values, env, "limits.max-servers", "BSV_RELAY_MAX_SERVERS", 100, 1, 1_000_000),
                    integer(values, env, "limits.max-browsers", "BSV_RELAY_MAX_BROWSERS", 500, 1, 1_000_000),
                    new RelayLimits(
                            limit(values, env, "new-servers-per-hour", defaults.newServersPerHour(), 1, 10_000),
                            limit(values, env, "browser-connects-per-minute", defaults.browserConnectsPerMinute(), 1, 100_000),
                            limit(values, env, "pairing-attempts-per-minute", defaults.pairingAttemptsPerMinute(), 1, 100_000),
                            limit(values, env, "max-unauthenticated", 100, 1, 100_000),
                            limit(values, env, "max-browsers-per-ip", defaults.maxBrowsersPerIp(), 1, 10_000),
                            limit(values, env, "max-channels-per-server", defaults.maxChannelsPerServer(), 1, 100_000),
                            limit(values, env, "outbound-queue-frames", defaults.outboundQueueFrames(), 4, 4096),
                            limit(values, env, "outbound-queue-bytes", defaults.outboundQueueBytes(), 64 * 1024, 64 * 1024 * 1024)),
                    trustedProxies,
                    Duration.ofDays(integer(values, env, "timeouts.inactive-registration-days", "BSV_RELAY_INACTIVE_REGISTRATION_DAYS", 90, 1, 3650)),
                    env.getOrDefault("BSV_RELAY_METRICS_TOKEN", ""),
                    env.getOrDefault("BSV_RELAY_ADMIN_TOKEN", ""),
                    false,
                    new RelayHosting(
                            networkSecrets,
                            Duration.ofSeconds(integer(values, env, "timeouts.heartbeat-seconds", "BSV_RELAY_HEARTBEAT_SECONDS", 15, 1, 15)),
                            Duration.ofSeconds(integer(values, env, "timeouts.control-timeout-seconds", "BSV_RELAY_CONTROL_TIMEOUT_SECONDS", 45, 3, 45)),
                            bool(values, env, "health.enabled", "BSV_RELAY_HEALTH_ENABLED", true),
                            value(values, env, "logging.level", "BSV_RELAY_LOG_LEVEL", "INFO").toUpperCase(Locale.ROOT),
                            limit(values, env, "auth-attempts-per-minute", 6000, 1, 100_000)));
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid relay settings: " + error.getMessage());
        }
    }

    /**
     * Nested mappings are joined with dots, so server: {port: 8090} becomes server.port. A key
     * left with no value loads as null and is rejected, as are lists and other non-scalar types.
     */
    private static void flatten(String prefix, Map<?, ?> source, Map<String, Object> output) throws IOException {
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            String key = prefix.isEmpty() ? String.valueOf(entry.getKey()) : prefix + "." + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> nested) flatten(key, nested, output);
            else if (entry.getValue() instanceof String || entry.getValue() instanceof Boolean || entry.getValue() instanceof Number) output.put(key, entry.getValue());
            else throw new IOException("Relay configuration requires scalar values or mappings.");
        }
    }

    /**
     * An environment variable is used whenever it is present, even if empty. YAML values go
     * through String.valueOf, so 8090 becomes "8090". The result is trimmed in every case.
     */
    private static String value(Map<String, Object> yaml, Map<String, String> env, String key, String variable, String fallback) {
        return env.getOrDefault(variable, String.valueOf(yaml.getOrDefault(key, fallback))).trim();
    }
    /**
     * Out-of-range numbers reuse the NumberFormatException path so that both cases produce one
     * message. For example, server.port 70000 reports that it must be between 1 and 65535.
     */
    private static int integer(Map<String, Object> yaml, Map<String, String> env, String key, String variable, int fallback, int minimum, int maximum) {
        try {
            int value = Integer.parseInt(value(yaml, env, key, variable, String.valueOf(fallback)));
            if (value < minimum || value > maximum) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException(key + " must be between " + minimum + " and " + maximum + ".");
        }
    }
    /**
     * The variable name is derived from the limit name, so max-browsers-per-ip maps to
     * limits.max-browsers-per-ip and BSV_RELAY_MAX_BROWSERS_PER_IP.
     */
    private static int limit(Map<String, Object> yaml, Map<String, String> env, String name, int fallback, int minimum, int maximum) {
        return integer(yaml, env, "limits." + name, "BSV_RELAY_" + name.replace('-', '_').toUpperCase(Locale.ROOT), fallback, minimum, maximum);
    }
    private static boolean bool(Map<String, Object> yaml, Map<String, String> env, String key, String variable, boolean fallback) {
        String value = value(yaml, env, key, variable, String.valueOf(fallback));
        // Only the exact lowercase texts true and false are accepted, so TRUE or 1 in an
        // environment variable is an error rather than false.
        if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException(key + " must be true or false.");
        return Boolean.parseBoolean(value);
    }

    private static void validatePublicUrl(String value) throws IOException {
        try {
            URI uri = URI.create(value);
            // For bracketed IPv6 literals getHost includes the brackets, so both the bracketed and
            // bare forms of ::1 are listed.
            boolean localHttp = Set.of("localhost", "127.0.0.1", "[::1]", "::1").contains(uri.getHost());
            if (uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null ||
                    uri.getFragment() != null || (uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equals("/")) ||
                    (!"https".equals(uri.getScheme()) && (!localHttp || !"http".equals(uri.getScheme())))) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException error) {
            throw new IOException("server.public-url must be an HTTPS origin (HTTP only on loopback), without credentials, path, query or fragment.");
        }
    }
}
