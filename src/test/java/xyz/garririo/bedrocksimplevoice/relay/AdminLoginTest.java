/*
 * Drives the relay's admin login over HTTP through RelayHarness, with a temporary data directory.
 * The login helper posts credentials with the harness origin. It reduces the reply to its status
 * code followed by either the Set-Cookie header or the body, and the tests match that as text. The
 * tests cover setup before an account exists, cookie sessions with a CSRF token, login rate
 * limiting and command-line account setup without a terminal.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminLoginTest {
    private static final String ORIGIN = RelayHarness.PUBLIC_URL;
    @TempDir Path data;

    private static String login(RelayHarness relay, String password) throws Exception {
        HttpResponse<String> response = relay.post("/api/admin/login",
                new JSONObject().put("username", "admin").put("password", password).toString(),
                "Origin", ORIGIN, "Content-Type", "application/json");
        // Set-Cookie wins when present, so a failed login shows its JSON error after the status.
        return response.statusCode() + " " + response.headers().firstValue("Set-Cookie").orElse(response.body());
    }

    @Test
    void storedAccountLogsInServesTheDashboardAndLogsOut() throws Exception {
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data))) {
            assertFalse(new JSONObject(relay.get("/api/admin/session").body()).getBoolean("configured"));
            // Before storeAccount writes an account, login answers 503 setup_required and /admin/
            // redirects to the login page.
            assertTrue(login(relay, "correct horse battery").startsWith("503 {\"error\":\"setup_required\"}"));
            assertEquals("/admin/login", relay.get("/admin/").headers().firstValue("Location").orElse(""));

            AdminAuthManager.storeAccount(data, "admin", "correct horse battery".toCharArray());
            // The stored account file may be read and written only by its owner. This check needs
            // a POSIX file system.
            assertEquals("rw-------", PosixFilePermissions.toString(
                    Files.getPosixFilePermissions(data.resolve("admin-login.properties"))));
            String result = login(relay, "correct horse battery");
            assertTrue(result.startsWith("200 __Host-bsv-admin="), result);
            // The result looks like "200 __Host-bsv-admin=value; attributes". Characters from
            // index 4 up to the first ';' give the name=value pair that is sent back as Cookie.
            String cookie = result.substring(4, result.indexOf(';'));

            JSONObject session = new JSONObject(relay.get("/api/admin/session", "Cookie", cookie).body());
            assertTrue(session.getBoolean("authenticated"));
            assertEquals("admin", session.getString("username"));
            String csrf = session.getString("csrfToken");
            assertEquals(200, relay.get("/admin/", "Cookie", cookie).statusCode());
            assertTrue(relay.get("/admin/", "Cookie", cookie).body().contains("admin.js"));
            assertTrue(new JSONObject(relay.get("/api/admin/system", "Cookie", cookie).body()).has("configuration"));
            assertEquals(401, relay.get("/api/admin/overview").statusCode());

            // Logout needs both the harness origin and the session's token in X-BSV-CSRF, and a
            // request missing either gets 403. After a 204 logout, the same cookie is refused with
            // 401.
            assertEquals(403, relay.post("/api/admin/logout", "", "Cookie", cookie, "Origin", ORIGIN).statusCode());
            assertEquals(403, relay.post("/api/admin/logout", "", "Cookie", cookie, "Origin", "https://evil.example",
                    "X-BSV-CSRF", csrf).statusCode());
            assertEquals(204, relay.post("/api/admin/logout", "", "Cookie", cookie, "Origin", ORIGIN,
                    "X-BSV-CSRF", csrf).statusCode());
            assertEquals(401, relay.get("/api/admin/system", "Cookie", cookie).statusCode());
        }
    }

    @Test
    void repeatedWrongPasswordsAreRateLimited() throws Exception {
        AdminAuthManager.storeAccount(data, "admin", "correct horse battery".toCharArray());
        try (RelayHarness relay = new RelayHarness(RelayHarness.config(data))) {
            String result = "";
            // After eleven wrong passwords the last reply is 429, and even the correct password
            // stays refused while the limit holds.
            for (int attempt = 0; attempt < 11; attempt++) result = login(relay, "wrong password");
            assertTrue(result.startsWith("429"), result);
            assertTrue(login(relay, "correct horse battery").startsWith("429"));
        }
    }

    @Test
    void setAdminLoginWithoutTerminalEndsWithItsMessage() throws Exception {
        Path config = data.resolve("relay.yml");
        Files.writeString(config, "mode: managed\n");
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            // System.err is captured, so main must return by itself with the interactive-terminal
            // message and must create no account file under data.
            RelayApplication.main(new String[] {"--config", config.toString(), "--set-admin-login"});
        } finally {
            System.setErr(original);
        }
        assertTrue(captured.toString(StandardCharsets.UTF_8).contains("needs an interactive terminal"));
        assertFalse(Files.exists(data.resolve("data/admin-login.properties")));
    }
}
