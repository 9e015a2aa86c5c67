/*
 * Serves two fixed downloads from one directory: the relay jar for the configured version and the
 * Android APK, each as the binary or as a one-line SHA-256 checksum. A request passes three gates
 * in order: its path must be one of the accepted names (otherwise 404), the client must pass a
 * per-address rate limit (otherwise 429), and both the binary and its stored .sha256 file must
 * exist and hold a well-formed hash. Only then are the response headers set and the body written,
 * as a rebuilt checksum line or a stream of the binary.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;

import xyz.garririo.bedrocksimplevoice.common.util.FixedWindowRateLimiter;

final class PublicDownloadServlet extends HttpServlet {
    private static final String ANDROID_APK = "BedrockSimpleVoice-Android.apk";

    private final Path directory;
    private final String relayJarName;
    private final ClientAddressResolver addresses;
    private final FixedWindowRateLimiter requests = new FixedWindowRateLimiter(
            120,
            Duration.ofMinutes(1),
            100000);

    PublicDownloadServlet(Path directory, String version, ClientAddressResolver addresses) {
        // Only letters, digits, dot, plus and minus are allowed, so the jar name can hold no path
        // separator or quote when it is resolved against the directory and placed in
        // Content-Disposition.
        if (!version.matches("[A-Za-z0-9.+-]{1,80}"))
            throw new IllegalArgumentException("Invalid download version");
        this.directory = directory.toAbsolutePath().normalize();
        this.relayJarName = "BedrockSimpleVoice-Relay-" + version + ".jar";
        this.addresses = addresses;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        // A null path info fails every equals check below and ends in 404. For example,
        // "/BedrockSimpleVoice-Relay.jar.sha256" gives android false, binaryName the versioned
        // jar, alias true and checksum true.
        boolean android = ("/" + ANDROID_APK).equals(path)
                || ("/" + ANDROID_APK + ".sha256").equals(path);
        String binaryName = android ? ANDROID_APK : relayJarName;
        boolean alias = "/BedrockSimpleVoice-Relay.jar".equals(path)
                || "/BedrockSimpleVoice-Relay.jar.sha256".equals(path);
        boolean checksum = ("/" + binaryName + ".sha256").equals(path)
                || "/BedrockSimpleVoice-Relay.jar.sha256".equals(path);
        // Versioned jar names for any other version are rejected here.
        if (!android && !alias && !("/" + relayJarName).equals(path) && !("/" + relayJarName + ".sha256").equals(path)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String address = addresses.resolve(
                new InetSocketAddress(request.getRemoteAddr(), request.getRemotePort()),
                request::getHeader);
        // The limit runs only after the path is accepted, so requests for unknown paths do not use
        // up a client's allowance.
        if (!requests.allow(address)) {
            response.setHeader("Retry-After", "60");
            response.sendError(429);
            return;
        }
        Path binary = directory.resolve(binaryName);
        Path hashFile = directory.resolve(binaryName + ".sha256");
        // Both files are required even when only the binary is asked for. NOFOLLOW_LINKS rejects
        // symbolic links, and the 256-byte cap bounds the read below.
        if (!Files.isRegularFile(binary, LinkOption.NOFOLLOW_LINKS)
                || !Files.isRegularFile(hashFile, LinkOption.NOFOLLOW_LINKS)
                || Files.size(hashFile) > 256) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Keeps the first whitespace-separated token, so "<hex>  name.jar" yields the hex. A file
        // that starts with whitespace yields an empty token and fails the check below.
        String hash = Files.readString(hashFile, StandardCharsets.US_ASCII)
                .split("\\s+", 2)[0];
        // The files exist but the hash is malformed, so this answers 503 rather than 404.
        if (!hash.matches("[a-f0-9]{64}")) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        String downloadName = alias ? "BedrockSimpleVoice-Relay.jar" : binaryName;
        if (checksum)
            downloadName += ".sha256";
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadName + "\"");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Referrer-Policy", "no-referrer");
        if (checksum) {
            // Rebuilt in sha256sum style with two spaces, naming the file the client downloads;
            // any filename stored in the .sha256 file is ignored.
            byte[] bytes = (hash + "  "
                    + (alias ? "BedrockSimpleVoice-Relay.jar" : binaryName) + "\n")
                    .getBytes(StandardCharsets.US_ASCII);
            response.setContentType("text/plain; charset=us-ascii");
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
            return;
        }
        response.setContentType(android
                ? "application/vnd.android.package-archive"
                : "application/java-archive");
        // The length is taken from the file size before it is opened and streamed.
        response.setContentLengthLong(Files.size(binary));
        try (InputStream input = Files.newInputStream(binary, LinkOption.NOFOLLOW_LINKS)) {
            input.transferTo(response.getOutputStream());
        }
    }
}
