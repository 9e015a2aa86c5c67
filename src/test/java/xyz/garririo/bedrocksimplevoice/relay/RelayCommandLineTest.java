/*
 * Starts RelayApplication in a separate JVM, the way users run it, and checks its options, config
 * checking, first start and an environment-only setup. launch builds the java command from the
 * current runtime and class path, runs it in the temporary directory and sends all output to
 * output.log. run waits for the exit and checks its code. The server tests poll /healthz on a free
 * port before using the relay and destroy the process afterwards.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs RelayApplication.main in its own process, as its users start it. */
class RelayCommandLineTest {
    /**
     * This directory is the child's working directory, so relay.yml, data and output.log appear in
     * it.
     */
    @TempDir Path directory;
    private final HttpClient http = HttpClient.newHttpClient();

    private Process launch(Map<String, String> environment, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), RelayApplication.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true)
                .redirectOutput(directory.resolve("output.log").toFile());
        // Inherited BSV_ and SVG_ variables are removed before the test's own are added, so the
        // machine's environment cannot change the relay's settings.
        builder.environment().keySet().removeIf(key -> key.startsWith("BSV_") || key.startsWith("SVG_"));
        builder.environment().putAll(environment);
        return builder.start();
    }

    private String run(int expectedExit, String... args) throws Exception {
        Process process = launch(Map.of(), args);
        // A process still running after 60 seconds fails the test. The log is read after the exit
        // and serves as the assertion message.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String output = Files.readString(directory.resolve("output.log"));
        if (expectedExit == 0) assertEquals(0, process.exitValue(), output);
        else assertNotEquals(0, process.exitValue(), output);
        return output;
    }

    private static int freePort() throws Exception {
        // Binding port 0 makes the operating system choose an unused port. The port is released
        // when the socket closes, so the relay can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void awaitHealthy(int port) throws Exception {
        // The loop makes up to 100 tries. A refused connection throws IOException and waits 200
        // ms, while a non-200 answer retries at once.
        for (int attempt = 0; attempt < 100; attempt++) {
            try {
                if (http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/healthz")).build(),
                        HttpResponse.BodyHandlers.ofString()).statusCode() == 200) return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(200);
            }
        }
        throw new AssertionError("relay did not start: " + Files.readString(directory.resolve("output.log")));
    }

    @Test
    void helpVersionAndUnknownArguments() throws Exception {
        assertTrue(run(0, "--help").contains("java -jar BedrockSimpleVoice-Relay.jar"));
        Properties properties = new Properties();
        properties.load(RelayApplication.class.getResourceAsStream("/relay.properties"));
        // The version must be 1 to 80 letters, digits, '.', '+' or '-', and --version prints
        // exactly that value.
        assertTrue(properties.getProperty("version").matches("[A-Za-z0-9.+-]{1,80}"));
        assertEquals(properties.getProperty("version"), run(0, "--version").strip());
        assertTrue(run(1, "--bogus").contains("Usage: java -jar BedrockSimpleVoice-Relay.jar"));
    }

    @Test
    void checkConfigWritesTheTemplateAndRefusesBadSettings() throws Exception {
        // With no relay.yml present, --check-config writes the template and replaces the
        // placeholder secret with 43 characters drawn from letters, digits, '_' and '-'.
        assertTrue(run(0, "--check-config").contains("relay_config_valid"));
        String written = Files.readString(directory.resolve("relay.yml"));
        assertFalse(written.contains("@@GENERATED_SECRET@@"));
        assertTrue(written.matches("(?s).*secret: \"[A-Za-z0-9_-]{43}\".*"));

        // Each bad.yml changes one setting of the valid template and must fail with its own
        // message.
        Files.writeString(directory.resolve("bad.yml"), written.replace("health:", "unknown: 1\nhealth:"));
        assertTrue(run(1, "--config", "bad.yml", "--check-config").contains("Unknown relay setting"));
        Files.writeString(directory.resolve("bad.yml"), written.replaceAll("secret: \"[^\"]+\"", "secret: \"c2hvcnQ\""));
        assertTrue(run(1, "--config", "bad.yml", "--check-config").contains("Invalid relay settings"));
        Files.writeString(directory.resolve("bad.yml"), written.replace("port: 8090", "port: 70000"));
        assertTrue(run(1, "--config", "bad.yml", "--check-config").contains("server.port must be between 1 and 65535"));
        Files.writeString(directory.resolve("bad.yml"), written.replace("public-url: http://localhost:8090", "public-url: http://example.org"));
        assertTrue(run(1, "--config", "bad.yml", "--check-config").contains("server.public-url must be an HTTPS origin"));
        Files.writeString(directory.resolve("bad.yml"), "mode: [unclosed");
        assertTrue(run(1, "--config", "bad.yml", "--check-config").contains("Invalid relay YAML"));
    }

    @Test
    void firstStartServesWithTheWrittenTemplateAndStopsOnSigterm() throws Exception {
        int port = freePort();
        // With only the port set, the first start writes relay.yml and data/relay.db. destroy
        // requests normal termination, so the log shows both the start and the server stop.
        Process relay = launch(Map.of("BSV_RELAY_PORT", String.valueOf(port)));
        try {
            awaitHealthy(port);
            assertTrue(Files.exists(directory.resolve("relay.yml")));
            assertTrue(Files.exists(directory.resolve("data/relay.db")));
        } finally {
            relay.destroy();
        }
        assertTrue(relay.waitFor(30, TimeUnit.SECONDS));
        String output = Files.readString(directory.resolve("output.log"));
        assertTrue(output.contains("relay_started"));
        assertTrue(output.contains("Stopped oejs.Server"), output);
    }

    @Test
    void environmentOnlyModeGivesClaimCodesThatTheAdminApiRedeems() throws Exception {
        int port = freePort();
        String adminToken = "admin-token-0123456789-0123456789-abc";
        // Only environment variables configure this relay, so it writes no relay.yml and keeps its
        // state in the state directory. Claim codes are enabled, and the admin token authorises
        // the redeem call.
        Process relay = launch(Map.of("BSV_RELAY_PUBLIC_URL", "http://localhost:" + port, "BSV_RELAY_PORT", String.valueOf(port),
                "BSV_RELAY_DATA_DIR", directory.resolve("state").toString(), "BSV_RELAY_CLAIM_CODES", "true",
                "BSV_RELAY_ADMIN_TOKEN", adminToken));
        try {
            awaitHealthy(port);
            assertFalse(Files.exists(directory.resolve("relay.yml")));
            String serverId = UUID.randomUUID().toString();
            RelayHarness.Peer server = new RelayHarness.Peer();
            // The server socket authenticates with its id header and RelayJobsTest.TOKEN. Its
            // hello is answered by a welcome that carries the claim code.
            server.socket = http.newWebSocketBuilder().header("X-SVG-Server-ID", serverId)
                    .header("Authorization", "Bearer " + RelayJobsTest.TOKEN)
                    .buildAsync(URI.create("ws://127.0.0.1:" + port + "/relay/server"), server).get(10, TimeUnit.SECONDS);
            server.send(new JSONObject().put("type", "hello").put("serverId", serverId));
            String claimCode = server.next("welcome").getString("claimCode");
            // Posting serverId and claimCode with the admin bearer token must return claimed true.
            HttpResponse<String> redeemed = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/admin/claims/redeem"))
                    .header("Authorization", "Bearer " + adminToken)
                    .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("serverId", serverId).put("claimCode", claimCode).toString()))
                    .build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(new JSONObject(redeemed.body()).getBoolean("claimed"), redeemed.body());
            assertTrue(Files.exists(directory.resolve("state" + File.separator + "relay.db")));
        } finally {
            relay.destroy();
            relay.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
