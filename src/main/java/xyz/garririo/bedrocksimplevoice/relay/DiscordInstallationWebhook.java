/*
 * Posts a notice about a new plugin installation to a Discord webhook set through an environment
 * variable. fromEnvironment returns a disabled instance, with null endpoint, client and executor,
 * when the variable is missing, blank or fails validation; otherwise it returns one with a single
 * daemon worker and a queue of 64. notifyNewInstallation queues send on that worker, and the
 * completion callback receives true only for a 2xx response. When disabled, given null, or when
 * the queue is full, the callback receives false at once on the caller's thread. close lets queued
 * posts finish for up to two seconds before forcing shutdown.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiscordInstallationWebhook implements AutoCloseable {
    private final URI endpoint;
    private final HttpClient client;
    /**
     * Null when disabled, which is why close checks it first.
     */
    private final ExecutorService executor;

    private DiscordInstallationWebhook(URI endpoint, HttpClient client,
                                       ExecutorService executor) {
        this.endpoint = endpoint;
        this.client = client;
        this.executor = executor;
    }

    static DiscordInstallationWebhook fromEnvironment() {
        String configured = System.getenv("BSV_RELAY_DISCORD_WEBHOOK_URL");
        if (configured == null || configured.isBlank()) {
            RelayLog.info("installation_webhook_disabled");
            return new DiscordInstallationWebhook(null, null, null);
        }
        try {
            URI endpoint = validateEndpoint(configured);
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
            // One thread and a 64-slot queue; with AbortPolicy, a task submitted while the thread
            // is busy and the queue is full throws RejectedExecutionException, which
            // notifyNewInstallation catches. The daemon flag keeps the worker from holding the JVM
            // open.
            ExecutorService executor = new ThreadPoolExecutor(
                    1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(64),
                    task -> {
                        Thread thread = new Thread(task, "bsv-installation-webhook");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy());
            RelayLog.info("installation_webhook_enabled");
            return new DiscordInstallationWebhook(endpoint, client, executor);
        } catch (IllegalArgumentException invalid) {
            // Only the event name is logged, not the configured value.
            RelayLog.warning("installation_webhook_invalid_configuration");
            return new DiscordInstallationWebhook(null, null, null);
        }
    }

    boolean enabled() {
        return endpoint != null;
    }

    void notifyNewInstallation(DiagnosticsStore.NewInstallation installation,
                               String dashboardUrl, Consumer<Boolean> completion) {
        if (!enabled() || installation == null) {
            // Called here on the caller's thread, whereas successful submissions complete on the
            // worker thread.
            completion.accept(false);
            return;
        }
        try {
            executor.execute(() -> send(installation, dashboardUrl, completion));
        } catch (RejectedExecutionException overloaded) {
            RelayLog.warning("installation_webhook_queue_full");
            completion.accept(false);
        }
    }

    @Override
    public void close() {
        if (executor == null) {
            return;
        }
        // shutdown lets queued posts run; after two seconds shutdownNow interrupts the worker, and
        // an interrupted wait restores the caller's interrupt flag.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Accepts only https on exactly discord.com or discordapp.com (case-insensitive, no
     * subdomains), with no user info, query or fragment, and a path of /api/webhooks/ followed by
     * 5 to 24 digits and a 20 to 200 character token. Null becomes an empty URI with no scheme,
     * which is rejected.
     */
    static URI validateEndpoint(String configured) {
        URI endpoint;
        try {
            endpoint = URI.create(configured == null ? "" : configured.trim());
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("Invalid Discord webhook URL.", invalid);
        }
        String host = endpoint.getHost();
        String path = endpoint.getPath() == null ? "" : endpoint.getPath();
        if (!"https".equalsIgnoreCase(endpoint.getScheme()) || host == null
                || (!host.equalsIgnoreCase("discord.com")
                && !host.equalsIgnoreCase("discordapp.com"))
                || endpoint.getUserInfo() != null || endpoint.getQuery() != null
                || endpoint.getFragment() != null || !path.matches(
                "/api/webhooks/[0-9]{5,24}/[A-Za-z0-9._-]{20,200}")) {
            throw new IllegalArgumentException("Invalid Discord webhook URL.");
        }
        return endpoint;
    }

    static String payload(DiagnosticsStore.NewInstallation installation,
                          String dashboardUrl) {
        // Only the version is filtered; installation id, platform, relay mode and relay id are
        // inserted as given.
        String version = safeVersion(installation.productVersion());
        String dashboard = safeDashboardUrl(dashboardUrl);
        StringBuilder content = new StringBuilder()
                .append("New Bedrock Simple Voice plugin installation\n")
                .append("Installation: `").append(installation.installationId())
                .append("`\n")
                .append("Version: `").append(version)
                .append("` · Platform: `").append(installation.platform())
                .append("` · Relay mode: `").append(installation.relayMode()).append("`");
        // The Relay ID line is added only for a non-blank id, and the dashboard line only when
        // safeDashboardUrl returned a non-empty link.
        if (installation.relayServerId() != null
                && !installation.relayServerId().isBlank()) {
            content.append("\nRelay ID: `").append(installation.relayServerId()).append('`');
        }
        if (!dashboard.isBlank()) {
            content.append("\nAdmin dashboard: ").append(dashboard);
        }
        return new JSONObject()
                .put("content", content.toString())
                .put("allowed_mentions", new JSONObject().put("parse", new JSONArray()))
                .toString();
    }

    private void send(DiagnosticsStore.NewInstallation installation,
                      String dashboardUrl, Consumer<Boolean> completion) {
        // Starts false so every caught failure reports false; completion runs after the try
        // whichever path was taken.
        boolean delivered = false;
        try {
            HttpRequest request = HttpRequest.newBuilder(endpoint)
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            payload(installation, dashboardUrl)))
                    .build();
            HttpResponse<Void> response = client.send(request,
                    HttpResponse.BodyHandlers.discarding());
            delivered = response.statusCode() >= 200 && response.statusCode() < 300;
            if (!delivered) {
                RelayLog.warning("installation_webhook_rejected",
                        "status", response.statusCode());
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so shutdownNow's interrupt is not lost.
            Thread.currentThread().interrupt();
            RelayLog.warning("installation_webhook_interrupted");
        } catch (Exception failure) {
            RelayLog.warning("installation_webhook_failed",
                    "reason", failure.getClass().getSimpleName());
        }
        completion.accept(delivered);
    }

    private static String safeVersion(String value) {
        // Each character outside letters, digits, ".", "+", "_" and "-" becomes "_", so "1.2.0
        // beta" becomes "1.2.0_beta"; null becomes "unknown".
        return (value == null ? "unknown" : value).replaceAll("[^A-Za-z0-9.+_-]", "_");
    }

    private static String safeDashboardUrl(String configured) {
        if (configured == null || configured.isBlank()) {
            return "";
        }
        try {
            URI uri = URI.create(configured.trim());
            // Requires https with a host and no user info, query or fragment; anything else,
            // including a parse error, drops the dashboard line.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getQuery() != null
                    || uri.getFragment() != null) {
                return "";
            }
            // Resolving "/admin/" replaces any configured path, keeping only scheme, host and
            // port.
            return uri.resolve("/admin/").toString();
        } catch (IllegalArgumentException invalid) {
            return "";
        }
    }
}
