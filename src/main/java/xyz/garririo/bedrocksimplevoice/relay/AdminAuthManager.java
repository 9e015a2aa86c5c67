package xyz.garririo.bedrocksimplevoice.relay;

import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/**
 * The private admin account and its browser sessions. The account lives in the data directory as
 * a salted PBKDF2 hash, written by --set-admin-login and read at each login, so an account stored
 * while the relay runs takes effect at once. Sessions are held in memory only.
 */
final class AdminAuthManager implements AutoCloseable {
    enum Status { AUTHENTICATED, INVALID_CREDENTIALS, RATE_LIMITED, SETUP_REQUIRED, UNAVAILABLE }

    record LoginResult(Status status, String sessionToken) {}

    private record Session(String username, String csrfToken, long expiresAt) {}

    private static final String ACCOUNT_FILE = "admin-login.properties";
    private static final int ITERATIONS = 210_000;
    private static final long SESSION_MILLIS = Duration.ofHours(8).toMillis();
    private static final long FAILURE_WINDOW_MILLIS = Duration.ofMinutes(15).toMillis();
    private static final int MAX_FAILURES = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path accountFile;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, long[]> failures = new HashMap<>();

    AdminAuthManager(Path dataDirectory) {
        this.accountFile = dataDirectory.resolve(ACCOUNT_FILE);
    }

    /** Asks for the account in the terminal and stores it; without a terminal it only explains. */
    static void configureInteractively(Path dataDirectory, Console console) throws IOException {
        if (console == null) {
            System.err.println("--set-admin-login needs an interactive terminal. Run it in a terminal: "
                    + "java -jar BedrockSimpleVoice-Relay.jar [--config relay.yml] --set-admin-login");
            return;
        }
        String username;
        do {
            username = console.readLine("Admin username (1-32 letters, digits, . _ -): ");
            if (username == null) return;
            username = username.strip();
        } while (!username.matches("[A-Za-z0-9._-]{1,32}"));
        char[] password;
        while (true) {
            password = console.readPassword("Password (12-128 characters): ");
            char[] repeated = console.readPassword("Repeat password: ");
            if (password == null || repeated == null) return;
            boolean usable = Arrays.equals(password, repeated) && password.length >= 12 && password.length <= 128;
            Arrays.fill(repeated, '\0');
            if (usable) break;
            Arrays.fill(password, '\0');
            console.printf("The passwords differ or have the wrong length.%n");
        }
        storeAccount(dataDirectory, username, password);
        console.printf("Admin login for %s stored in %s.%n", username, dataDirectory.resolve(ACCOUNT_FILE));
    }

    /** Writes the account owner-only and swaps it in atomically; wipes the password. */
    static void storeAccount(Path dataDirectory, String username, char[] password) throws IOException {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Properties account = new Properties();
        account.setProperty("username", username);
        account.setProperty("iterations", String.valueOf(ITERATIONS));
        account.setProperty("salt", Base64.getEncoder().encodeToString(salt));
        account.setProperty("hash", Base64.getEncoder().encodeToString(hash(password, salt, ITERATIONS)));
        Files.createDirectories(dataDirectory);
        Path temporary = dataDirectory.resolve(ACCOUNT_FILE + ".tmp");
        Files.deleteIfExists(temporary);
        try {
            Files.createFile(temporary, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException ignored) {
            Files.createFile(temporary);
        }
        try (OutputStream output = Files.newOutputStream(temporary)) {
            account.store(output, "Private relay admin login");
        }
        Files.move(temporary, dataDirectory.resolve(ACCOUNT_FILE),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    boolean accountConfigured() {
        return Files.isRegularFile(accountFile);
    }

    LoginResult login(String username, char[] password, String clientAddress) {
        try {
            if (!accountConfigured()) return new LoginResult(Status.SETUP_REQUIRED, null);
            if (rateLimited(clientAddress)) return new LoginResult(Status.RATE_LIMITED, null);
            Properties account = new Properties();
            byte[] expected;
            byte[] supplied;
            try (InputStream input = Files.newInputStream(accountFile)) {
                account.load(input);
                byte[] salt = Base64.getDecoder().decode(account.getProperty("salt"));
                expected = Base64.getDecoder().decode(account.getProperty("hash"));
                supplied = hash(password, salt, Integer.parseInt(account.getProperty("iterations")));
            } catch (IOException | RuntimeException unreadable) {
                return new LoginResult(Status.UNAVAILABLE, null);
            }
            String storedName = account.getProperty("username", "");
            boolean nameMatches = MessageDigest.isEqual(storedName.getBytes(StandardCharsets.UTF_8),
                    String.valueOf(username).getBytes(StandardCharsets.UTF_8));
            if (!(MessageDigest.isEqual(expected, supplied) & nameMatches)) {
                recordFailure(clientAddress);
                return new LoginResult(Status.INVALID_CREDENTIALS, null);
            }
            String token = randomToken();
            synchronized (sessions) {
                sessions.put(token, new Session(storedName, randomToken(), System.currentTimeMillis() + SESSION_MILLIS));
            }
            return new LoginResult(Status.AUTHENTICATED, token);
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    boolean authenticated(String token) {
        return session(token) != null;
    }

    JSONObject details(String token) {
        Session session = session(token);
        if (session == null) return new JSONObject().put("authenticated", false);
        return new JSONObject()
                .put("authenticated", true)
                .put("username", session.username())
                .put("csrfToken", session.csrfToken())
                .put("expiresAt", session.expiresAt());
    }

    boolean csrfValid(String token, String header) {
        Session session = session(token);
        return session != null && header != null && MessageDigest.isEqual(
                session.csrfToken().getBytes(StandardCharsets.UTF_8), header.getBytes(StandardCharsets.UTF_8));
    }

    void logout(String token) {
        if (token == null) return;
        synchronized (sessions) {
            sessions.remove(token);
        }
    }

    /** Ends every session but the given one and returns how many ended. */
    int revokeOtherSessions(String token) {
        synchronized (sessions) {
            int before = sessions.size();
            sessions.keySet().removeIf(other -> !other.equals(token));
            return before - sessions.size();
        }
    }

    @Override public void close() {
        synchronized (sessions) {
            sessions.clear();
        }
    }

    private Session session(String token) {
        if (token == null) return null;
        synchronized (sessions) {
            long now = System.currentTimeMillis();
            sessions.values().removeIf(session -> session.expiresAt() <= now);
            return sessions.get(token);
        }
    }

    private boolean rateLimited(String clientAddress) {
        synchronized (failures) {
            long[] window = failures.get(clientAddress);
            return window != null && System.currentTimeMillis() - window[0] < FAILURE_WINDOW_MILLIS
                    && window[1] >= MAX_FAILURES;
        }
    }

    private void recordFailure(String clientAddress) {
        synchronized (failures) {
            long now = System.currentTimeMillis();
            failures.values().removeIf(window -> now - window[0] >= FAILURE_WINDOW_MILLIS);
            failures.computeIfAbsent(clientAddress, ignored -> new long[] {now, 0})[1]++;
        }
    }

    private static byte[] hash(char[] password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
