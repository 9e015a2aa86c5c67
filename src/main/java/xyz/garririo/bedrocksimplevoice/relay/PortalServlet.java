/*
 * Serves the relay's HTTP surface: static site and guide pages from the classpath, public JSON
 * stats and status, health and Prometheus metrics, pairing QR images, the cookie-based admin
 * dashboard API, and the bearer-token server administration and claim endpoints. doGet and doPost
 * route on the path info through a fixed order of checks, so an earlier branch wins when prefixes
 * overlap. Every response first receives the security headers, JSON replies go through writeJson,
 * and registry operations that return futures are finished on an async context by completeAsync.
 * Request bodies pass through limitedBody before parsing. The servlet owns an
 * AdminDashboardService that it starts in init and closes in destroy, and gives it
 * relayMetricsDashboard as a callback.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.garririo.bedrocksimplevoice.common.pairing.PairingLinks;
import xyz.garririo.bedrocksimplevoice.common.pairing.QrCodePng;
import xyz.garririo.bedrocksimplevoice.common.util.FixedWindowRateLimiter;
import xyz.garririo.bedrocksimplevoice.common.web.WebsiteSettings;

/**
 * Every field is final and assigned once, so concurrent container threads share only the injected
 * collaborators, the dashboard service and the QR rate limiter.
 */
final class PortalServlet extends HttpServlet {
    private final RelayConfig config;
    private final RelayServerRegistry servers;
    private final PairingRouteRegistry pairings;
    private final RelayChannelRegistry channels;
    private final RelayMetrics metrics;
    private final EcosystemStatusStore ecosystemStatus;
    private final DiagnosticsStore diagnostics;
    private final RelayHistoryStore history;
    private final ClientAddressResolver clientAddresses;
    private final AdminAuthManager adminAuth;
    private final DiscordInstallationWebhook installationWebhook;
    /**
     * Version and build strings are echoed in config.json, /api/version and the relay metrics
     * dashboard.
     */
    private final String version;
    private final String build;
    /**
     * Read on every /readyz request and every relay metrics snapshot, so a drain that starts at
     * runtime shows up immediately without restarting the servlet.
     */
    private final BooleanSupplier draining;
    private final IntSupplier activeVoiceUsers;
    private final AdminDashboardService dashboard;
    /**
     * Decides which paths are blocked, serves website.css and legal pages, and rewrites non-admin
     * HTML in serveClasspath.
     */
    private final WebsiteSettings website;
    /**
     * True only for the managed deployment; it selects managed website settings and, in doGet,
     * stops legal pages from being rendered dynamically.
     */
    private final boolean managedWebsite;
    /**
     * One limiter for the whole servlet, keyed in pairingQr by the resolved client address; a
     * refused request gets 429 with Retry-After 60.
     */
    private final FixedWindowRateLimiter qrRequests =
            new FixedWindowRateLimiter(120, Duration.ofMinutes(1), 100_000);

    /**
     * Stores the collaborators, builds the dashboard service and picks the website settings; a
     * website.json that fails to load with IOException does not stop startup but falls back to
     * self-hosted defaults.
     */
    PortalServlet(
            RelayConfig config,
            RelayServerRegistry servers,
            PairingRouteRegistry pairings,
            RelayChannelRegistry channels,
            RelayMetrics metrics,
            EcosystemStatusStore ecosystemStatus,
            DiagnosticsStore diagnostics,
            ClientAddressResolver clientAddresses,
            AdminAuthManager adminAuth,
            RelayHistoryStore history,
            DiscordInstallationWebhook installationWebhook,
            String version,
            String build,
            BooleanSupplier draining,
            IntSupplier activeVoiceUsers) throws IOException {
        this.config = config;
        this.servers = servers;
        this.pairings = pairings;
        this.channels = channels;
        this.metrics = metrics;
        this.ecosystemStatus = ecosystemStatus;
        this.diagnostics = diagnostics;
        this.history = history;
        this.clientAddresses = clientAddresses;
        this.adminAuth = adminAuth;
        this.installationWebhook = installationWebhook;
        this.version = version;
        this.build = build;
        this.draining = draining;
        this.activeVoiceUsers = activeVoiceUsers;
        // The method reference lets the dashboard service pull the same relay metrics object that
        // /api/admin/relay-metrics returns, without holding its own copy of the registries.
        this.dashboard = new AdminDashboardService(
                config, metrics, diagnostics, this::relayMetricsDashboard);
        WebsiteSettings settings;
        // Managed only when no hosting networks are configured and the public URL equals the fixed
        // value on the next line; any other combination loads website.json from the data
        // directory.
        managedWebsite = config.hosting().networks().isEmpty()
                && "https://relay.example".equals(config.publicUrl());
        if (managedWebsite) {
            settings = WebsiteSettings.managed();
        } else {
            try {
                settings =
                        WebsiteSettings.load(config.dataDirectory().resolve("website.json"));
            } catch (IOException invalid) {
                // The logged action records that the defaults keep legal pages disabled, which is
                // the only signal an operator gets that website.json was rejected.
                settings = WebsiteSettings.selfHostedDefaults();
                RelayLog.warning("website_config_invalid", "action", "safe_defaults_legal_pages_disabled");
            }
        }
        website = settings;
    }

    /**
     * The container calls init once before this servlet handles requests, so the dashboard's
     * background work begins only once the servlet is in service.
     */
    @Override
    public void init() {
        dashboard.start();
    }

    /**
     * Paired with init: the container calls destroy after the servlet leaves service, and closing
     * here ends the dashboard work started there.
     */
    @Override
    public void destroy() {
        dashboard.close();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Set before any branch so that error pages, redirects and JSON replies all carry the same
        // security headers.
        applySecurityHeaders(response);
        String path = request.getPathInfo();
        // A null or blank path info becomes "/" so the equality checks below and the mapping to
        // /index.html still apply to a request for the servlet root.
        path = path == null || path.isBlank() ? "/" : path;
        // Checked before every other route, so a blocked path answers 404 even when it would
        // otherwise name an API or admin endpoint.
        if (website.blocked(path)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // canonicalGuide returns an empty string when the path needs no redirect; otherwise the
        // client gets a 301 to the context path plus the canonical guide path.
        String canonical = WebsiteSettings.canonicalGuide(path);
        if (!canonical.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
            response.setHeader("Location", request.getContextPath() + canonical);
            return;
        }
        if ("/website.css".equals(path)) {
            response.setContentType("text/css; charset=utf-8");
            response.setHeader("Cache-Control", "no-store");
            response.getWriter().write(website.css());
            return;
        }
        // Legal pages are rendered from settings only on self-hosted sites; on the managed site
        // these paths fall through to guideResource and the static classpath files.
        if (!WebsiteSettings.legalKind(path).isEmpty() && !managedWebsite) {
            response.setContentType("text/html; charset=utf-8");
            response.setHeader("Cache-Control", "no-store");
            response.getWriter().write(website.legalPage(path, request.getContextPath()));
            return;
        }
        // guideResource may rewrite the path, and every check from here on sees the rewritten
        // value rather than the request path.
        path = WebsiteSettings.guideResource(path);
        // Answers without requiring a login; adminSessionToken is null when no admin cookie was
        // sent, and the reply also says whether an admin account exists.
        if ("/api/admin/session".equals(path)) {
            response.setHeader("X-Robots-Tag", "noindex, nofollow, noarchive");
            writeJson(response, adminAuth.details(adminSessionToken(request))
                    .put("configured", adminAuth.accountConfigured()));
            return;
        }
        if (path.startsWith("/api/admin/")) {
            // Every other GET under /api/admin/ needs a valid session cookie before any dashboard
            // query runs.
            if (!isAdminAuthenticated(request)) { response.setStatus(401); writeJson(response, new JSONObject().put("error", "login_required")); return; }
            try {
                // Known table endpoints map to a result; default yields null so the path can still
                // match a detail route or one of the dedicated handlers further down.
                JSONObject result = switch (path) {
                    case "/api/admin/overview" -> dashboard.overview();
                    case "/api/admin/servers" -> dashboard.table("servers", dashboardQuery(request));
                    case "/api/admin/installations" -> dashboard.table("installations", dashboardQuery(request));
                    case "/api/admin/errors" -> dashboard.table("errors", dashboardQuery(request));
                    case "/api/admin/monitoring/history" -> dashboard.history(request.getParameter("range"));
                    case "/api/admin/system" -> dashboard.system();
                    default -> null;
                };
                // [^/]+ permits exactly one segment after the collection name; for
                // /api/admin/servers/abc the split yields "", "api", "admin", "servers", "abc", so
                // parts[3] is the kind and parts[4] the id.
                if (result == null && (path.matches("/api/admin/servers/[^/]+") || path.matches("/api/admin/installations/[^/]+"))) {
                    String[] parts = path.split("/");
                    result = dashboard.detail(parts[3], parts[4]);
                    if (result == null) { response.setStatus(404); result = new JSONObject().put("error", "not_found"); }
                }
                // A path with no result here, such as /api/admin/diagnostics, leaves this block
                // and reaches its own handler below.
                if (result != null) { writeJson(response, result); return; }
            } catch (IllegalArgumentException invalid) {
                response.setStatus(400); writeJson(response, new JSONObject().put("error", "invalid_query")); return;
            } catch (Exception unavailable) {
                response.setStatus(503); writeJson(response, new JSONObject().put("error", "monitoring_unavailable")); return;
            }
        }
        // The admin UI branch returns in every case, so /admin paths never reach the traversal
        // check or the static fallback further down.
        if (path.equals("/admin") || path.startsWith("/admin/")) {
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("X-Robots-Tag", "noindex, nofollow, noarchive");
            // The login page and its two assets are served without a session so a browser without
            // a cookie can load the login form.
            if ("/admin/login".equals(path)) { serveClasspath("/admin/login.html", response); return; }
            if ("/admin/login.css".equals(path) || "/admin/login.js".equals(path)) {
                serveClasspath(path, response);
                return;
            }
            // When no admin account is configured, even a request carrying a cookie is sent to the
            // login page.
            if (!adminAuth.accountConfigured() || !isAdminAuthenticated(request)) {
                response.sendRedirect(request.getContextPath() + "/admin/login");
                return;
            }
            // Both "/admin" and "/admin/" serve the dashboard entry page from the classpath.
            if ("/admin".equals(path) || "/admin/".equals(path)) {
                path = "/admin/index.html";
            }
            serveClasspath(path, response);
            return;
        }
        // With health endpoints disabled, all three answer 404 as if they did not exist, instead
        // of reporting status.
        if (!config.hosting().healthEnabled()
                && Set.of("/health", "/healthz", "/readyz").contains(path)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Liveness always reports ok; readiness below additionally requires the server registry to
        // be ready and the relay not draining, otherwise 503 with not_ready.
        if ("/health".equals(path) || "/healthz".equals(path)) {
            writeJson(response, new JSONObject().put("status", "ok"));
            return;
        }
        if ("/readyz".equals(path)) {
            boolean ready = servers.isReady() && !draining.getAsBoolean();
            response.setStatus(ready ? 200 : 503);
            writeJson(response, new JSONObject().put("status", ready ? "ready" : "not_ready"));
            return;
        }
        if ("/metrics".equals(path)) {
            // authorized returns false for a blank configured token, so an unset metrics token
            // makes the endpoint look absent (404) while a wrong token gets 403.
            if (!authorized(request, config.metricsToken())) {
                response.sendError(config.metricsToken().isBlank()
                        ? HttpServletResponse.SC_NOT_FOUND
                        : HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            response.setStatus(200);
            // The version=0.0.4 parameter in the content type marks the Prometheus text exposition
            // format that metrics.prometheus writes.
            response.setContentType("text/plain; version=0.0.4; charset=utf-8");
            response.setHeader("Cache-Control", "no-store");
            response.getWriter().write(metrics.prometheus(
                    servers.onlineCount(),
                    channels.authenticatedCount(),
                    servers.registrationCount(),
                    servers.databaseQueueSize()));
            return;
        }
        if ("/config.json".equals(path)) {
            runtimeConfig(response);
            return;
        }
        if ("/api/stats".equals(path)) {
            publicStats(request, response);
            return;
        }
        if ("/api/version".equals(path)) {
            publicVersion(response);
            return;
        }
        if ("/api/status/summary".equals(path)) {
            publicStatusSummary(response);
            return;
        }
        // Reached only because the dashboard switch above has no case for this path; it repeats
        // the session check since that block may have fallen through.
        if ("/api/admin/diagnostics".equals(path)) {
            if (!isAdminAuthenticated(request)) {
                response.setStatus(401);
                writeJson(response, new JSONObject().put("error", "login_required"));
                return;
            }
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("X-Robots-Tag", "noindex, nofollow, noarchive");
            try {
                writeJson(response, diagnostics.dashboard());
            } catch (DiagnosticsStore.ApiException failure) {
                writeDiagnosticsError(response, failure);
            }
            return;
        }
        if ("/api/admin/relay-metrics".equals(path)) {
            if (!isAdminAuthenticated(request)) {
                response.setStatus(401);
                writeJson(response, new JSONObject().put("error", "login_required"));
                return;
            }
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("X-Robots-Tag", "noindex, nofollow, noarchive");
            try {
                writeJson(response, relayMetricsDashboard());
            } catch (DiagnosticsStore.ApiException failure) {
                writeDiagnosticsError(response, failure);
            }
            return;
        }
        // A history read failure is logged by exception class only and answered 503, so a failing
        // store does not break the rest of the admin UI.
        if ("/api/admin/relay-history".equals(path)) {
            if (!isAdminAuthenticated(request)) {
                response.setStatus(401);
                writeJson(response, new JSONObject().put("error", "login_required"));
                return;
            }
            response.setHeader("Cache-Control", "no-store");
            response.setHeader("X-Robots-Tag", "noindex, nofollow, noarchive");
            // Only 7, 30 or 90 days are passed on; see parseHistoryDays.
            int requestedDays = parseHistoryDays(request.getParameter("days"));
            try {
                writeJson(response, history.dashboard(requestedDays));
            } catch (RuntimeException failure) {
                RelayLog.error("relay_history_read_failed",
                        "reason", failure.getClass().getSimpleName());
                response.setStatus(503);
                writeJson(response, new JSONObject().put("error", "history_unavailable"));
            }
            return;
        }
        if ("/manifest.webmanifest".equals(path)) {
            manifest(response);
            return;
        }
        // Matches any path that starts with /api/servers/ and ends with /icon.png; serverIcon
        // takes the id from between the two parts.
        if (path.startsWith("/api/servers/") && path.endsWith("/icon.png")) {
            serverIcon(path, response);
            return;
        }
        if ("/api/pairing-qr.png".equals(path)) {
            pairingQr(request, response);
            return;
        }

        // Friendly URLs map to their index.html resources, with and without a trailing slash; "/",
        // "/pair" and "/pair/" all serve the main page.
        if ("/".equals(path) || "/pair".equals(path) || "/pair/".equals(path)) {
            path = "/index.html";
        } else if ("/en".equals(path) || "/en/".equals(path)) {
            // /en has no page of its own: it redirects to the root with lang=en in the query.
            response.sendRedirect(request.getContextPath() + "/?lang=en");
            return;
        } else if ("/docs".equals(path) || "/docs/".equals(path)) {
            path = "/docs/index.html";
        } else if ("/info".equals(path) || "/info/".equals(path)) {
            path = "/info/index.html";
        } else if ("/status".equals(path) || "/status/".equals(path)) {
            path = "/status/index.html";
        } else if ("/impressum".equals(path) || "/impressum/".equals(path)) {
            path = "/impressum/index.html";
        } else if ("/datenschutz".equals(path) || "/datenschutz/".equals(path)) {
            path = "/datenschutz/index.html";
        } else if ("/en/docs".equals(path) || "/en/docs/".equals(path)) {
            path = "/en/docs/index.html";
        } else if ("/en/info".equals(path) || "/en/info/".equals(path)) {
            path = "/en/info/index.html";
        } else if ("/en/status".equals(path) || "/en/status/".equals(path)) {
            path = "/en/status/index.html";
        } else if ("/en/imprint".equals(path) || "/en/imprint/".equals(path)) {
            path = "/en/imprint/index.html";
        } else if ("/en/privacy".equals(path) || "/en/privacy/".equals(path)) {
            path = "/en/privacy/index.html";
        }
        // Applied to the final path before the classpath lookup: any "..", backslash or NUL byte
        // gets 403, so for example "/docs/../x" is refused rather than resolved.
        if (path.contains("..") || path.contains("\\") || path.indexOf('\0') >= 0) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Anything not routed above is looked up under /web on the classpath and answered 404 if
        // no such resource exists.
        serveClasspath(path, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        applySecurityHeaders(response);
        // A null path info becomes an empty string so the equality and prefix checks below work;
        // unlike doGet, it is not mapped to "/".
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        // Cookie-authenticated admin routes and the ecosystem and diagnostics endpoints are
        // dispatched before the bearer check, so none of them need the admin token.
        if ("/api/admin/login".equals(path)) { adminLogin(request, response); return; }
        if ("/api/admin/logout".equals(path)) { adminLogout(request, response); return; }
        if (path.startsWith("/api/admin/")) { adminWrite(path, request, response); return; }
        if ("/api/ecosystem/register".equals(path)) { ecosystemRegister(request, response); return; }
        if ("/api/ecosystem/heartbeat".equals(path)) { ecosystemHeartbeat(request, response); return; }
        if ("/api/diagnostics/register".equals(path)) { diagnosticsRegister(request, response); return; }
        if ("/api/diagnostics/heartbeat".equals(path)) { diagnosticsHeartbeat(request, response); return; }
        // Everything after this line needs the configured admin bearer token; a blank token hides
        // these routes with 404 and a wrong one gets 403.
        if (!authorized(request, config.adminToken())) {
            response.sendError(config.adminToken().isBlank()
                    ? HttpServletResponse.SC_NOT_FOUND
                    : HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (path.startsWith("/admin/servers/")) { serverAdministration(path, request, response); return; }
        // With claim codes disabled this route falls through to the final 404.
        if ("/admin/claims/redeem".equals(path) && config.claimCodesEnabled()) {
            // Reading one byte past the 4096 limit tells an exactly-4096-byte body (accepted)
            // apart from a longer one (413) without trusting Content-Length.
            byte[] body = request.getInputStream().readNBytes(4097);
            if (body.length > 4096) {
                response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                return;
            }
            try {
                JSONObject requestBody = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // requireServerId throws for a non-UUID id and the JSON parser throws for a
                // malformed body; both land in the catch below as 400.
                String serverId = requireServerId(requestBody.optString("serverId", ""));
                String claimCode = requestBody.optString("claimCode", "");
                // The response is finished later by completeAsync; a failed redemption future
                // becomes 409, otherwise the reply is {"claimed": value}.
                completeAsync(request, response, servers.redeemClaim(serverId, claimCode),
                        claimed -> new JSONObject().put("claimed", claimed));
            } catch (RuntimeException invalid) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
            return;
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Login runs origin check, account check, size-limited body read, strict JSON shape check and
     * only then the credential check, so malformed or cross-origin requests never reach
     * adminAuth.login.
     */
    private void adminLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("X-Robots-Tag", "noindex, nofollow, noarchive");
        // The Origin header must match the public URL exactly; see sameOrigin.
        if (!sameOrigin(request)) { response.setStatus(403); writeJson(response, new JSONObject().put("error", "origin_not_allowed")); return; }
        if (!adminAuth.accountConfigured()) {
            response.setStatus(503);
            writeJson(response, new JSONObject().put("error", "setup_required"));
            return;
        }
        // limitedBody has already sent 413 when it returns null, so the method just stops.
        byte[] rawBody = limitedBody(request, response, 4096);
        if (rawBody == null) return;
        char[] password = null;
        try {
            JSONObject body = new JSONObject(new String(rawBody, StandardCharsets.UTF_8));
            // The body must be an object with exactly the two keys username and password; any
            // extra key makes the request invalid.
            if (body.length() != 2 || !body.has("username") || !body.has("password")) {
                response.setStatus(400);
                writeJson(response, new JSONObject().put("error", "invalid_request"));
                return;
            }
            // getString throws JSONException when a value is not a string, and the catch below
            // turns that into 400 invalid_request.
            String username = body.getString("username");
            String passwordValue = body.getString("password");
            // Caps of 32 characters for the username and 128 for the password are checked before
            // the credentials are passed to adminAuth.
            if (username.length() > 32 || passwordValue.length() > 128) {
                response.setStatus(400);
                writeJson(response, new JSONObject().put("error", "invalid_request"));
                return;
            }
            password = passwordValue.toCharArray();
            // The resolved client address goes to adminAuth, which decides between the outcomes
            // handled in the switch below, including RATE_LIMITED.
            AdminAuthManager.LoginResult result = adminAuth.login(username, password, clientAddress(request));
            password = null;

            switch (result.status()) {
                case AUTHENTICATED -> {
                    auditAdmin("admin_login", "session", "success");
                    // The session cookie lives 28,800 seconds, which is eight hours.
                    response.setHeader("Set-Cookie", adminCookie(result.sessionToken(), 28_800));
                    writeJson(response, new JSONObject().put("authenticated", true));
                }
                case INVALID_CREDENTIALS -> {
                    response.setStatus(401);
                    writeJson(response, new JSONObject().put("error", "invalid_credentials"));
                }
                case RATE_LIMITED -> {
                    response.setStatus(429);
                    // Retry-After 900 tells the client to wait 15 minutes before trying again.
                    response.setHeader("Retry-After", "900");
                    writeJson(response, new JSONObject().put("error", "rate_limited"));
                }
                case SETUP_REQUIRED -> {
                    response.setStatus(503);
                    writeJson(response, new JSONObject().put("error", "setup_required"));
                }
                case UNAVAILABLE -> {
                    response.setStatus(503);
                    writeJson(response, new JSONObject().put("error", "unavailable"));
                }
            }
        } catch (RuntimeException invalid) {
            response.setStatus(400);
            writeJson(response, new JSONObject().put("error", "invalid_request"));
        } finally {
            if (password != null) Arrays.fill(password, '\0');
            Arrays.fill(rawBody, (byte) 0);
        }
    }

    /**
     * Logout checks the session first (401) and only then the Origin and the X-BSV-CSRF header
     * against the session (403), so the CSRF check always has a token to test.
     */
    private void adminLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("X-Robots-Tag", "noindex, nofollow, noarchive");
        if (!isAdminAuthenticated(request)) { response.setStatus(401); writeJson(response, new JSONObject().put("error", "login_required")); return; }
        if (!sameOrigin(request) || !adminAuth.csrfValid(adminSessionToken(request), request.getHeader("X-BSV-CSRF"))) {
            response.setStatus(403);
            writeJson(response, new JSONObject().put("error", "csrf_failed"));
            return;
        }
        // The audit entry is written while the session is still valid, before adminAuth.logout
        // ends it.
        auditAdmin("admin_logout", "session", "success");
        adminAuth.logout(adminSessionToken(request));
        // Setting the cookie to an empty value with Max-Age 0 makes the browser delete it; the
        // reply is 204 with no body.
        response.setHeader("Set-Cookie", adminCookie("", 0));
        response.setStatus(204);
    }

    /**
     * Audit failures do not fail the admin request: SQLException is logged with the action name
     * only and the operation's reply is still sent.
     */
    private void auditAdmin(String action, String target, String outcome) {
        try { dashboard.audit(action, target, outcome); }
        catch (SQLException unavailable) {
            RelayLog.warning("admin_audit_write_failed", "action", action);
        }
    }

    /**
     * Only the listed keys are copied into the query; others are ignored. A value over 128
     * characters throws IllegalArgumentException, which doGet answers with 400 invalid_query.
     * getParameter returns only the first value when a key repeats.
     */
    private Map<String, String> dashboardQuery(HttpServletRequest request) {
        Map<String, String> query = new HashMap<>();
        for (String key : List.of("q", "status", "platform", "version", "component", "range", "sort", "direction", "page", "limit")) {
            String value = request.getParameter(key);
            if (value != null) {
                if (value.length() > 128) {
                    throw new IllegalArgumentException("query_too_long");
                }
                query.put(key, value);
            }
        }
        return query;
    }

    /**
     * Admin writes follow the logout order: session (401), then Origin plus CSRF header (403),
     * then a body of at most 2048 bytes.
     */
    private void adminWrite(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!isAdminAuthenticated(request)) { response.setStatus(401); writeJson(response, new JSONObject().put("error", "login_required")); return; }
        if (!sameOrigin(request) || !adminAuth.csrfValid(adminSessionToken(request), request.getHeader("X-BSV-CSRF"))) {
            response.setStatus(403);
            writeJson(response, new JSONObject().put("error", "csrf_failed"));
            return;
        }
        byte[] raw = limitedBody(request, response, 2048);
        if (raw == null) return;

        try {
            JSONObject body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            if (path.equals("/api/admin/settings")) {
                dashboard.settings(body);
                auditAdmin("settings_changed", "monitoring", "success");
                writeJson(response, new JSONObject().put("saved", true));
            } else if (path.equals("/api/admin/session/revoke-others")) {
                // The body must be exactly {"confirm": "revoke"}, so a request cannot revoke
                // sessions by accident with an empty or extra-field body.
                if (body.length() != 1 || !"revoke".equals(body.optString("confirm"))) {
                    throw new IllegalArgumentException();
                }
                // revokeOtherSessions receives the caller's own token, and the reply carries the
                // count it returns.
                int revoked = adminAuth.revokeOtherSessions(adminSessionToken(request));
                auditAdmin("admin_sessions_revoked", "other_sessions", "success");
                writeJson(response, new JSONObject().put("revoked", revoked));
            } else if (path.matches("/api/admin/servers/[^/]+/(ban|unban)")) {
                String[] parts = path.split("/");
                // requireServerId normalizes the id to lowercase canonical UUID form, and the
                // confirm value below is compared with that normalized form, so an uppercase id in
                // the path still needs a lowercase confirm value.
                String id = requireServerId(parts[4]);
                boolean banned = parts[5].equals("ban");
                if (body.length() != 1 || !id.equals(body.optString("confirm"))) {
                    throw new IllegalArgumentException();
                }
                // The ban state is changed asynchronously; completeAsync turns a failed future
                // into 409.
                completeAsync(request, response, servers.setBanned(id, banned), changed -> {
                    // Live channels and pairing routes are torn down only when a ban actually
                    // changed state, so repeating a ban or unbanning leaves connections alone.
                    if (changed && banned) {
                        channels.closeServer(id);
                        pairings.removeServer(id);
                    }
                    // Audited inline rather than through auditAdmin, with SQLException logged, and
                    // the outcome is not_found when the registry reported no change.
                    try {
                        dashboard.audit(banned ? "relay_server_banned" : "relay_server_unbanned",
                                id, changed ? "success" : "not_found");
                    } catch (SQLException failure) {
                        RelayLog.warning("admin_audit_write_failed", "action", "relay_access");
                    }
                    return new JSONObject().put("changed", changed).put("banned", banned);
                });
            } else {
                response.setStatus(404);
                writeJson(response, new JSONObject().put("error", "not_found"));
            }
        } catch (IllegalArgumentException | JSONException invalid) {
            response.setStatus(400);
            writeJson(response, new JSONObject().put("error", "invalid_request"));
        } catch (Exception unavailable) {
            response.setStatus(503);
            writeJson(response, new JSONObject().put("error", "operation_unavailable"));
        }
    }

    /**
     * Returns false for a missing Origin header, so clients that do not send one cannot log in or
     * perform admin writes.
     */
    private boolean sameOrigin(HttpServletRequest request) {
        String originHeader = request.getHeader("Origin");
        if (originHeader == null || originHeader.isBlank()) return false;
        try {
            URI expected = URI.create(config.publicUrl());
            URI supplied = URI.create(originHeader);
            return supplied.getScheme() != null && supplied.getHost() != null
                    && supplied.getRawUserInfo() == null
                    && supplied.getRawPath().isEmpty() && supplied.getRawQuery() == null
                    && supplied.getRawFragment() == null
                    && expected.getScheme().equalsIgnoreCase(supplied.getScheme())
                    && expected.getHost().equalsIgnoreCase(supplied.getHost())
                    && effectivePort(expected) == effectivePort(supplied);
        } catch (RuntimeException invalid) { return false; }
    }

    private int effectivePort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private boolean isAdminAuthenticated(HttpServletRequest request) {
        return adminAuth.authenticated(adminSessionToken(request));
    }

    /**
     * Returns the value of the first cookie named __Host-bsv-admin, or null when the request
     * carries no such cookie.
     */
    private String adminSessionToken(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) return null;
        for (Cookie cookie : cookies) {
            if ("__Host-bsv-admin".equals(cookie.getName())) return cookie.getValue();
        }
        return null;
    }

    /**
     * Browsers accept a __Host- cookie only when it is Secure, has Path=/ and no Domain, which
     * this string satisfies; HttpOnly keeps it from scripts and SameSite=Strict keeps it off
     * cross-site requests.
     */
    private String adminCookie(String token, int maxAgeSeconds) {
        return "__Host-bsv-admin=" + token + "; Path=/; Max-Age=" + maxAgeSeconds
                + "; Secure; HttpOnly; SameSite=Strict";
    }

    /**
     * Handles /admin/servers/{id}/{action} for the bearer-token route; the id must be a UUID and
     * the action one of rotate-token, ban or unban.
     */
    private void serverAdministration(
            String path,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        String remainder = path.substring("/admin/servers/".length());
        // The limit of 2 keeps everything after the first slash as the action, so
        // "id/rotate-token/x" yields action "rotate-token/x" and ends in 404.
        String[] parts = remainder.split("/", 2);
        try {
            String serverId = requireServerId(parts[0]);
            // A path with no action segment gives an empty action, which reaches the default
            // branch and 404.
            String action = parts.length == 2 ? parts[1] : "";
            switch (action) {
                // The reply includes the new token returned by the registry, so this is the only
                // place the caller sees it.
                case "rotate-token" -> completeAsync(
                        request, response,
                        servers.rotateToken(serverId),
                        token -> {
                            auditAdmin("relay_token_rotated", serverId, "success");
                            return new JSONObject()
                                    .put("serverId", serverId)
                                    .put("token", token);
                        });
                // Channels and pairing routes are closed only when the ban changed state; the
                // reply's banned field reports that change flag, not the current ban state.
                case "ban" -> completeAsync(
                        request, response,
                        servers.setBanned(serverId, true),
                        changed -> {
                            auditAdmin("relay_server_banned", serverId, changed ? "success" : "not_found");
                            if (changed) {
                                channels.closeServer(serverId);
                                pairings.removeServer(serverId);
                            }
                            return new JSONObject().put("banned", changed);
                        });
                // Unbanning leaves channels and pairings untouched; the reply key is unbanned,
                // holding the change flag.
                case "unban" -> completeAsync(
                        request, response,
                        servers.setBanned(serverId, false),
                        changed -> {
                            auditAdmin("relay_server_unbanned", serverId, changed ? "success" : "not_found");
                            return new JSONObject().put("unbanned", changed);
                        });
                default -> response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (RuntimeException invalid) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Puts the request in async mode and finishes it when the future completes, so the container
     * thread is released while the registry works.
     */
    private <T> void completeAsync(
            HttpServletRequest request,
            HttpServletResponse response,
            CompletableFuture<T> operation,
            Function<T, JSONObject> resultMapper) {
        AsyncContext async = request.startAsync();
        // After 10,000 milliseconds the container times out the async context whether or not the
        // future has completed.
        async.setTimeout(10_000);
        // The callback runs on whichever thread completes the future, so resultMapper code such as
        // the ban handlers runs there rather than on the request thread.
        operation.whenComplete((result, failure) -> {
            try {
                HttpServletResponse asyncResponse =
                        (HttpServletResponse) async.getResponse();
                // Any failure of the operation is reported as 409 Conflict, whatever the cause.
                if (failure != null) {
                    asyncResponse.sendError(HttpServletResponse.SC_CONFLICT);
                } else {
                    writeJson(asyncResponse, resultMapper.apply(result));
                }
            } catch (IOException ignored) {
            } finally {
                // The async context is completed in every outcome, including an IOException while
                // writing.
                async.complete();
            }
        });
    }

    /**
     * Mostly fixed values; the pairing code length range of 4 to 9 matches the \d{4,9} check in
     * pairingQr.
     */
    private void runtimeConfig(HttpServletResponse response) throws IOException {
        writeJson(response, new JSONObject()
                .put("serverName", "Bedrock Simple Voice")
                .put("serverVersion", version)
                .put("buildId", build)
                .put("contextPath", "/")
                .put("publicUrl", config.publicUrl())
                .put("legacyPasswordEnabled", false)
                .put("pwaEnabled", true)
                .put("developerToolsEnabled", false)
                .put("allowThemeSelection", true)
                .put("defaultTheme", "dark")
                .put("webChatEnabled", true)
                .put("serverIconAvailable", false)
                .put("pairingCodeMinLength", 4)
                .put("pairingCodeMaxLength", 9)
                .put("relayMode", true)
                .put("messages", new JSONObject()));
    }

    /**
     * Uses write directly instead of writeJson so the public 300-second Cache-Control is not
     * replaced by writeJson's no-store.
     */
    private void publicVersion(HttpServletResponse response) throws IOException {
        response.setHeader("Cache-Control", "public, max-age=300");
        response.setContentType("application/json");
        write(response, new JSONObject()
                .put("version", version)
                .put("releaseChannel", "beta")
                .put("source", "modrinth")
                .put("downloadUrl", "https://modrinth.com/plugin/bedrock-simple-voice")
                .toString());
    }

    private void publicStats(
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // The global figures are read one registry at a time, so under load the counts come from
        // slightly different moments.
        int activeServers = servers.onlineCount();
        int reportingServers = servers.reportingServerCount();
        RelayChannelRegistry.ClientCounts clients = channels.clientCounts();
        int bedrockUsers = clients.total();
        int androidAppUsers = clients.androidApp();
        int webBrowserUsers = clients.webBrowser();
        int javaUsers = servers.nativeJavaVoiceUsers();
        // total adds the channel total to native Java users; the androidApp and webBrowser counts
        // are reported next to it and are not added again.
        JSONObject result = new JSONObject()
                .put("updatedAt", System.currentTimeMillis())
                .put("servers", new JSONObject()
                        .put("active", activeServers))
                .put("users", new JSONObject()
                        .put("bedrock", bedrockUsers)
                        .put("androidApp", androidAppUsers)
                        .put("webBrowser", webBrowserUsers)
                        .put("java", javaUsers)
                        .put("total", bedrockUsers + javaUsers))
                .put("reporting", new JSONObject()
                        .put("voiceServers", reportingServers)
                        .put("complete", reportingServers >= activeServers));
        // With a server parameter the reply gains currentServer; a non-UUID or unregistered id
        // yields available false instead of an error status.
        String requestedServer = request.getParameter("server");
        if (requestedServer != null) {
            try {
                String serverId = requireServerId(requestedServer);
                if (servers.isRegistered(serverId)) {
                    RelayChannelRegistry.ClientCounts serverClients =
                            channels.clientCounts(serverId);
                    int serverBedrock = serverClients.total();
                    int serverAndroidApp = serverClients.androidApp();
                    int serverJava = servers.nativeJavaVoiceUsers(serverId);
                    result.put("currentServer", new JSONObject()
                            .put("available", true)
                            .put("active", servers.isOnline(serverId))
                            .put("bedrock", serverBedrock)
                            .put("androidApp", serverAndroidApp)
                            .put("webBrowser", serverClients.webBrowser())
                            .put("java", serverJava)
                            .put("total", serverBedrock + serverJava));
                } else {
                    result.put("currentServer", new JSONObject().put("available", false));
                }
            } catch (RuntimeException invalid) {
                result.put("currentServer", new JSONObject().put("available", false));
            }
        }
        writeJson(response, result);
    }

    /**
     * Accepts only 7 or 90 explicitly; anything else, including a missing value, "14" or
     * non-numeric text, becomes 30.
     */
    private static int parseHistoryDays(String value) {
        if (value == null) return 30;
        try {
            int days = Integer.parseInt(value);
            return days == 7 || days == 90 ? days : 30;
        } catch (NumberFormatException invalid) {
            return 30;
        }
    }

    /**
     * Every component except portal and statusApi follows servers.isReady(), so an unready
     * registry reports major_outage for pairing, relay, websocket and game server connections at
     * once.
     */
    private void publicStatusSummary(HttpServletResponse response) throws IOException {
        try {
            int activeServers = servers.onlineCount();
            int bedrockUsers = channels.authenticatedCount();
            int javaUsers = servers.nativeJavaVoiceUsers();
            boolean ready = servers.isReady();
            String componentState =
                    ready ? "operational" : "major_outage";
            JSONObject result = new JSONObject()
                    .put("updatedAt", System.currentTimeMillis())
                    .put("overall", componentState)
                    .put("components", new JSONObject()
                            .put("portal", "operational")
                            .put("pairing", componentState)
                            .put("managedRelay", componentState)
                            .put("websocket", componentState)
                            .put("gameserverConnections", componentState)
                            .put("statusApi", "operational"))
                    .put("managed", new JSONObject()
                            .put("servers", activeServers)
                            .put("bedrockUsers", bedrockUsers)
                            .put("javaUsers", javaUsers)
                            .put("totalVoiceUsers", bedrockUsers + javaUsers))
                    .put("ecosystem", ecosystemStatus.summary()
                            .put("managedInstallations", activeServers));
            // Sent through write with a 15-second public cache, rather than writeJson, so the
            // shorter public Cache-Control survives.
            response.setContentType("application/json");
            response.setHeader("Cache-Control", "public, max-age=15");
            write(response, result.toString());
        } catch (EcosystemStatusStore.ApiException unavailable) {
            writeApiError(response, unavailable);
        }
    }

    /**
     * Builds one row per registered relay server, sorted by display name and then id, and totals
     * that combine registry, channel, traffic and diagnostics data; diagnostics read failures
     * propagate as ApiException to the caller.
     */
    private JSONObject relayMetricsDashboard() throws DiagnosticsStore.ApiException {
        long now = System.currentTimeMillis();
        RelayMetrics.TrafficRateSnapshot rates = metrics.currentTrafficRates();
        JSONArray serverRows = new JSONArray();
        Map<String, JSONObject> diagnosticRows = diagnostics.relayMetricsByInstallation();
        int activeServers = 0;
        int offlineServers = 0;
        int verifiedBedrockUsers = 0;
        int verifiedBedrockServers = 0;
        // Names are compared case-insensitively with blank or null names sorted as "Minecraft
        // Server", and serverId breaks ties so the order is stable between calls.
        List<RelayServerRegistry.AdminServerSnapshot> relayServers =
                servers.adminSnapshot().stream()
                        .sorted(Comparator
                                .comparing((RelayServerRegistry.AdminServerSnapshot snapshot) -> {
                                    String serverName = snapshot.metadata().name();
                                    return serverName == null || serverName.isBlank()
                                            ? "Minecraft Server"
                                            : serverName;
                                }, String.CASE_INSENSITIVE_ORDER)
                                .thenComparing(RelayServerRegistry.AdminServerSnapshot::serverId))
                        .toList();
        for (RelayServerRegistry.AdminServerSnapshot server : relayServers) {
            RelayMetrics.TrafficSnapshot traffic =
                    metrics.trafficSnapshot(server.serverId());
            // Servers without a rate sample get zero rates instead of being left out.
            RelayMetrics.TrafficRate rate = rates.perServer().getOrDefault(
                    server.serverId(), new RelayMetrics.TrafficRate(0, 0));
            JSONObject diagnostic =
                    diagnosticRows.get(server.metadata().installationId());
            // A diagnostics row found by installation id is used only when it names this relay
            // server, so data reported for another server id with the same installation is not
            // attributed here.
            if (diagnostic != null
                    && !server.serverId().equals(diagnostic.optString("relayServerId"))) {
                diagnostic = null;
            }
            RelayChannelRegistry.ClientCounts serverClients =
                    channels.clientCounts(server.serverId());
            int browserVoiceUsers = serverClients.total();
            int androidAppVoiceUsers = serverClients.androidApp();
            int nativeJavaVoiceUsers =
                    servers.nativeJavaVoiceUsers(server.serverId());
            // Bedrock users count as verified only when the relay sees the server online and its
            // diagnostics are online with Bedrock metrics available; for example one such server
            // reporting 5 users gives a total of 5 from 1 reporting server.
            if (server.online()
                    && diagnostic != null
                    && diagnostic.optBoolean("online")
                    && diagnostic.optBoolean("bedrockMetricsAvailable")) {
                verifiedBedrockUsers += diagnostic.optInt("bedrockVoiceUsers");
                verifiedBedrockServers++;
            }
            if (server.online()) {
                activeServers++;
            } else {
                offlineServers++;
            }
            // The row repeats the same blank-name fallback as the sort so the display name and
            // sort order agree.
            String name = server.metadata().name();
            serverRows.put(new JSONObject()
                    .put("id", server.serverId())
                    .put("name", name == null || name.isBlank()
                            ? "Minecraft Server"
                            : name)
                    .put("pluginVersion", server.metadata().pluginVersion())
                    .put("installationId", server.metadata().installationId())
                    .put("online", server.online())
                    .put("banned", servers.isBanned(server.serverId()))
                    .put("platform", diagnostic == null
                            ? "unknown"
                            : diagnostic.optString("platform", "unknown"))
                    .put("lastSeen", server.lastSeenAt())
                    .put("activeVoiceUsers",
                            browserVoiceUsers + nativeJavaVoiceUsers)
                    .put("browserVoiceUsers", browserVoiceUsers)
                    .put("androidAppVoiceUsers", androidAppVoiceUsers)
                    .put("webBrowserVoiceUsers", serverClients.webBrowser())
                    .put("nativeJavaVoiceUsers", nativeJavaVoiceUsers)
                    .put("receivedBytes", traffic.receivedBytes())
                    .put("sentBytes", traffic.sentBytes())
                    .put("totalBytes", traffic.totalBytes())
                    .put("receivedBytesPerSecond", rate.receivedBytesPerSecond())
                    .put("sentBytesPerSecond", rate.sentBytesPerSecond())
                    .put("totalBytesPerSecond", rate.totalBytesPerSecond())
                    .put("relayVersion", diagnostic == null
                            ? "unknown"
                            : diagnostic.optString("relayVersion", "unknown"))
                    .put("relayBuild", diagnostic == null
                            ? "unknown"
                            : diagnostic.optString("relayBuild", "unknown"))
                    .put("onlinePlayers", diagnostic == null
                            ? 0
                            : diagnostic.optInt("onlinePlayers"))
                    .put("bedrockOnlinePlayers", diagnostic == null
                            ? 0
                            : diagnostic.optInt("bedrockOnlinePlayers"))
                    .put("bedrockPlayersWithoutVoice", diagnostic == null
                            ? 0
                            : diagnostic.optInt("bedrockPlayersWithoutVoice"))
                    .put("onlinePlayersPeak", diagnostic == null
                            ? 0
                            : diagnostic.optInt("onlinePlayersPeak"))
                    .put("bedrockVoicePeak", diagnostic == null
                            ? 0
                            : diagnostic.optInt("bedrockVoicePeak"))
                    .put("bedrockVoiceUsers", diagnostic == null
                            ? 0
                            : diagnostic.optInt("bedrockVoiceUsers"))
                    .put("bedrockMetricsAvailable", diagnostic != null
                            && diagnostic.optBoolean("bedrockMetricsAvailable"))
                    .put("diagnosticsAvailable", diagnostic != null
                            && diagnostic.optBoolean("online")));
        }
        // Payload byte totals are relay-wide counters, separate from the per-server traffic
        // snapshots in the rows.
        long received = metrics.receivedPayloadBytes();
        long sent = metrics.sentPayloadBytes();
        RelayChannelRegistry.ClientCounts clients = channels.clientCounts();
        int totalAuthenticatedClients = clients.total();
        int totalAndroidAppClients = clients.androidApp();
        int totalWebBrowserClients = clients.webBrowser();
        // bedrockVoiceUsers is JSON null when no server was verified, so "unknown" is not shown as
        // zero; unauthenticatedBrowsers is clamped at 0 and uptime is whole seconds since metrics
        // started, never negative.
        return new JSONObject()
                .put("updatedAt", now)
                .put("startedAt", metrics.startedAtMillis())
                .put("relayVersion", version)
                .put("relayBuild", build)
                .put("draining", draining.getAsBoolean())
                .put("registryReady", servers.isReady())
                .put("activeVoiceUsers",
                        totalAuthenticatedClients + servers.nativeJavaVoiceUsers())
                .put("uptimeSeconds", Math.max(0, (now - metrics.startedAtMillis()) / 1000))
                .put("traffic", new JSONObject()
                        .put("receivedBytes", received)
                        .put("sentBytes", sent)
                        .put("totalBytes", received + sent)
                        .put("rateReady", rates.ready())
                        .put("sampleSeconds", rates.sampleSeconds())
                        .put("receivedBytesPerSecond", rates.receivedBytesPerSecond())
                        .put("sentBytesPerSecond", rates.sentBytesPerSecond())
                        .put("totalBytesPerSecond", rates.totalBytesPerSecond())
                        .put("measurement", "websocket_payload"))
                .put("resources", RelaySystemMetrics.snapshot())
                .put("activeServers", activeServers)
                .put("nativeJavaVoiceUsers", servers.nativeJavaVoiceUsers())
                .put("browserVoiceUsers", totalAuthenticatedClients)
                .put("androidAppVoiceUsers", totalAndroidAppClients)
                .put("webBrowserVoiceUsers", totalWebBrowserClients)
                .put("bedrockVoiceUsers",
                        verifiedBedrockServers == 0
                                ? JSONObject.NULL
                                : verifiedBedrockUsers)
                .put("bedrockReportingServers", verifiedBedrockServers)
                .put("operations", metrics.operations()
                        .put("authenticatedBrowsers", totalAuthenticatedClients)
                        .put("authenticatedAndroidApps", totalAndroidAppClients)
                        .put("authenticatedWebBrowsers", totalWebBrowserClients)
                        .put("unauthenticatedBrowsers",
                                Math.max(0, metrics.activeBrowsers()
                                        - totalAuthenticatedClients))
                        .put("activeChannels", channels.size())
                        .put("databaseQueueSize", servers.databaseQueueSize()))
                .put("offlineServers", offlineServers)
                .put("servers", serverRows);
    }

    /**
     * Registers an ecosystem installation; on success the store's result is returned with 201, and
     * store errors keep their own status and code.
     */
    private void ecosystemRegister(
            HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Uses the ecosystem store's maximum request size; a null means 413 has already been sent.
        byte[] rawBody = limitedBody(request, response);
        if (rawBody == null) return;
        try {
            JSONObject body = new JSONObject(new String(rawBody, StandardCharsets.UTF_8));
            JSONObject result = ecosystemStatus.register(
                    body, clientAddress(request));
            response.setStatus(HttpServletResponse.SC_CREATED);
            writeJson(response, result);
        } catch (EcosystemStatusStore.ApiException failure) {
            writeApiError(response, failure);
        } catch (RuntimeException invalid) {
            // Malformed JSON and other runtime errors are reported in the store's error shape as
            // 400 invalid_json.
            writeApiError(response, new EcosystemStatusStore.ApiException(
                    400, "invalid_json"));
        }
    }

    private void ecosystemHeartbeat(
            HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        byte[] rawBody = limitedBody(request, response);
        if (rawBody == null) return;
        try {
            JSONObject body = new JSONObject(new String(rawBody, StandardCharsets.UTF_8));
            // The store receives the exact bytes received as well as the parsed object, together
            // with the X-BSV-Signature header and the client address.
            ecosystemStatus.heartbeat(rawBody, body,
                    request.getHeader("X-BSV-Signature"),
                    clientAddress(request));
            writeJson(response, new JSONObject().put("accepted", true));
        } catch (EcosystemStatusStore.ApiException failure) {
            writeApiError(response, failure);
        } catch (RuntimeException invalid) {
            writeApiError(response, new EcosystemStatusStore.ApiException(
                    400, "invalid_json"));
        }
    }

    /**
     * Overload that applies EcosystemStatusStore.MAX_REQUEST_BYTES as the limit.
     */
    private byte[] limitedBody(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        return limitedBody(request, response, EcosystemStatusStore.MAX_REQUEST_BYTES);
    }

    /**
     * Returns the body, or null after sending 413 when it exceeds maxRequestBytes; callers must
     * stop on null.
     */
    private byte[] limitedBody(HttpServletRequest request, HttpServletResponse response,
            int maxRequestBytes) throws IOException {
        // An oversized declared Content-Length is rejected before reading; an unknown length is -1
        // and passes to the read check.
        long declaredLength = request.getContentLengthLong();
        if (declaredLength > maxRequestBytes) {
            response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            return null;
        }
        // Reading one byte past the limit catches bodies without a declared length; with a limit
        // of 4096, receiving 4097 bytes triggers 413.
        byte[] body = request.getInputStream().readNBytes(maxRequestBytes + 1);
        if (body.length > maxRequestBytes) {
            response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            return null;
        }
        return body;
    }

    /**
     * Same flow as ecosystemRegister but against the diagnostics store and its own size limit.
     */
    private void diagnosticsRegister(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        byte[] rawBody = limitedBody(request, response, DiagnosticsStore.MAX_REQUEST_BYTES);
        if (rawBody == null) return;
        try {
            JSONObject body = new JSONObject(new String(rawBody, StandardCharsets.UTF_8));
            // 201 is set before the store is called; on ApiException writeDiagnosticsError
            // replaces it with the store's status.
            response.setStatus(HttpServletResponse.SC_CREATED);
            writeJson(response, diagnostics.register(body, clientAddress(request)));
        } catch (DiagnosticsStore.ApiException failure) {
            writeDiagnosticsError(response, failure);
        } catch (RuntimeException invalid) {
            writeDiagnosticsError(response, new DiagnosticsStore.ApiException(400, "invalid_json"));
        }
    }

    private void diagnosticsHeartbeat(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        byte[] rawBody = limitedBody(request, response, DiagnosticsStore.MAX_REQUEST_BYTES);
        if (rawBody == null) return;
        try {
            JSONObject body = new JSONObject(new String(rawBody, StandardCharsets.UTF_8));
            diagnostics.heartbeat(rawBody, body, request.getHeader("X-BSV-Signature"), clientAddress(request));
            // Runs only after the heartbeat was accepted by the store; a missing or invalid
            // installation id simply skips the notification.
            notifyNewInstallation(body.optString("installationId", ""));
            writeJson(response, new JSONObject().put("accepted", true));
        } catch (DiagnosticsStore.ApiException failure) {
            writeDiagnosticsError(response, failure);
        } catch (RuntimeException invalid) {
            writeDiagnosticsError(response, new DiagnosticsStore.ApiException(400, "invalid_json"));
        }
    }

    /**
     * Does nothing unless the webhook is enabled and the id is a valid UUID; lookup failures are
     * logged, so the heartbeat reply is not affected.
     */
    private void notifyNewInstallation(String rawInstallationId) {
        if (!installationWebhook.enabled()) return;
        UUID installationId;
        try { installationId = UUID.fromString(rawInstallationId); }
        catch (IllegalArgumentException invalid) { return; }
        try {
            // claim returns null when there is nothing to announce; otherwise the pending record
            // is handed to the webhook, whose callback reports delivery back to the store.
            DiagnosticsStore.NewInstallation pending =
                    diagnostics.claimNewInstallationNotification(installationId);
            if (pending != null) {
                installationWebhook.notifyNewInstallation(
                        pending,
                        config.publicUrl(),
                        delivered -> diagnostics.completeNewInstallationNotification(
                                pending, delivered));
            }
        } catch (DiagnosticsStore.ApiException failure) {
            RelayLog.warning("installation_notification_lookup_failed",
                    "reason", failure.code());
        }
    }

    private void writeDiagnosticsError(HttpServletResponse response, DiagnosticsStore.ApiException failure)
            throws IOException {
        response.setStatus(failure.status());
        writeJson(response, new JSONObject().put("error", failure.code()));
    }

    /**
     * The resolver gets the socket address and a header lookup, and its result is the address used
     * for login, QR rate limiting and registrations.
     */
    private String clientAddress(HttpServletRequest request) {
        return clientAddresses.resolve(
                new InetSocketAddress(request.getRemoteAddr(), request.getRemotePort()),
                request::getHeader);
    }

    private void writeApiError(
            HttpServletResponse response,
            EcosystemStatusStore.ApiException failure) throws IOException {
        response.setStatus(failure.status());
        writeJson(response, new JSONObject().put("error", failure.code()));
    }

    /**
     * Fixed web app manifest; the icon paths refer to files served from the classpath by
     * serveClasspath.
     */
    private void manifest(HttpServletResponse response) throws IOException {
        JSONObject manifest = new JSONObject()
                .put("name", "Bedrock Simple Voice")
                .put("short_name", "BSV")
                .put("start_url", "/")
                .put("scope", "/")
                .put("display", "standalone")
                .put("background_color", "#101217")
                .put("theme_color", "#101217")
                .put("icons", new JSONArray()
                        .put(new JSONObject()
                                .put("src", "/images/icon-192.png")
                                .put("sizes", "192x192")
                                .put("type", "image/png"))
                        .put(new JSONObject()
                                .put("src", "/images/icon-512.png")
                                .put("sizes", "512x512")
                                .put("type", "image/png")));
        response.setContentType("application/manifest+json");
        write(response, manifest.toString());
    }

    /**
     * The id is the text between /api/servers/ and /icon.png and is not checked further here; an
     * empty icon array gives 404, otherwise the PNG is cached for 300 seconds.
     */
    private void serverIcon(String path, HttpServletResponse response) throws IOException {
        // For /api/servers/abc/icon.png the id is "abc".
        String id = path.substring(
                "/api/servers/".length(),
                path.length() - "/icon.png".length());
        ServerMetadata metadata = servers.metadata(id);
        if (metadata.icon().length == 0) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("image/png");
        response.setHeader("Cache-Control", "public, max-age=300");
        response.getOutputStream().write(metadata.icon());
    }

    private void pairingQr(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The rate limit is checked before the parameters, so invalid requests also count against
        // the caller.
        if (!qrRequests.allow(clientAddress(request))) {
            response.setHeader("Retry-After", "60");
            response.sendError(429);
            return;
        }
        String code = request.getParameter("code");
        String serverId = request.getParameter("server");
        // The code must be 4 to 9 digits and the server id 1 to 128 letters, digits, dots,
        // underscores or hyphens; anything else is answered 404.
        if (code == null || !code.matches("\\d{4,9}")
                || serverId == null || !serverId.matches("[A-Za-z0-9._-]{1,128}")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        byte[] png;
        try {
            // The QR encodes the pairing URL built from the public URL, code and server id; a
            // rendering IOException becomes 400.
            png = QrCodePng.render(PairingLinks.pairingUrl(
                    config.publicUrl(), code, serverId));
        } catch (IOException invalid) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        response.setContentType("image/png");
        response.setHeader("Cache-Control", "no-store");
        response.getOutputStream().write(png);
    }

    /**
     * Resources come from /web on the classpath; a missing one is 404.
     */
    private void serveClasspath(String path,
            HttpServletResponse response) throws IOException {
        try (InputStream input = getClass().getResourceAsStream("/web" + path)) {
            if (input == null) { response.sendError(404); return; }
            response.setContentType(contentType(path));
            // HTML, JS and CSS are never cached so page updates show immediately; any other
            // resource, such as an image, is cached publicly for an hour.
            response.setHeader("Cache-Control",
                    !path.endsWith(".html") && !path.endsWith(".js") && !path.endsWith(".css")
                            ? "public, max-age=3600" : "no-cache, no-store, must-revalidate");
            // Non-admin HTML is read fully and passed through website.render before sending; admin
            // pages and every other type are streamed unchanged.
            if (path.endsWith(".html") && !path.startsWith("/admin/")) {
                response.getOutputStream().write(website.render(path,
                        new String(input.readAllBytes(), StandardCharsets.UTF_8), "").getBytes(StandardCharsets.UTF_8));
            } else { input.transferTo(response.getOutputStream()); }
        }
    }

    /**
     * Every JSON reply written this way is marked no-store, replacing any Cache-Control set
     * earlier on the response.
     */
    private void writeJson(
            HttpServletResponse response, JSONObject value) throws IOException {
        response.setContentType("application/json");
        response.setHeader("Cache-Control", "no-store");
        write(response, value.toString());
    }

    private void write(
            HttpServletResponse response, String value) throws IOException {
        // The encoding is set before getWriter is obtained, as the servlet API applies it only
        // then; otherwise the writer may not encode as UTF-8.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(value);
    }

    /**
     * Set on every GET and POST before routing.
     */
    private void applySecurityHeaders(HttpServletResponse response) {
        // Resources load only from this origin; connect-src also allows wss: WebSocket
        // connections, script-src allows WebAssembly compilation, img-src allows data: URIs and
        // media-src allows blob: URLs.
        response.setHeader(
                "Content-Security-Policy",
                "default-src 'self'; base-uri 'none'; object-src 'none'; "
                        + "frame-ancestors 'none'; connect-src 'self' wss:; "
                        + "img-src 'self' data:; "
                        + "script-src 'self' 'wasm-unsafe-eval'; "
                        + "style-src 'self'; "
                        + "media-src 'self' blob:; "
                        + "worker-src 'self'; manifest-src 'self'; "
                        + "font-src 'self'; "
                        + "form-action 'self'");
        response.setHeader(
                "X-Content-Type-Options", "nosniff");
        response.setHeader("Referrer-Policy", "no-referrer");
        // Only this origin may use the microphone and screen wake lock; camera and geolocation are
        // disabled for all.
        response.setHeader(
                "Permissions-Policy",
                "microphone=(self), screen-wake-lock=(self), camera=(), "
                        + "geolocation=()");
        response.setHeader("X-Frame-Options", "DENY");
        response.setHeader("Cross-Origin-Resource-Policy", "same-origin");
        // HSTS max-age 31536000 seconds is 365 days.
        response.setHeader("Strict-Transport-Security", "max-age=31536000");
    }

    /**
     * Returns false when no token is configured, so a blank setting always denies; callers use
     * that to answer 404 rather than 403.
     */
    private static boolean authorized(
            HttpServletRequest request, String configuredToken) {
        if (configuredToken == null || configuredToken.isBlank()) {
            return false;
        }
        String authorization = request.getHeader("Authorization");
        // The scheme prefix must be exactly "Bearer " with that capitalization; surrounding
        // whitespace around the token is trimmed.
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        byte[] expected = configuredToken.getBytes(StandardCharsets.UTF_8);
        byte[] supplied = authorization.substring("Bearer ".length()).trim()
                .getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares in time that does not depend on where the bytes first
        // differ.
        return MessageDigest.isEqual(expected, supplied);
    }

    /**
     * Throws IllegalArgumentException for a non-UUID value, which callers catch; otherwise returns
     * the lowercase canonical form, so ids compare consistently.
     */
    private static String requireServerId(String value) {
        return UUID.fromString(value).toString();
    }

    /**
     * The extension is matched case-insensitively; unknown types fall back to
     * application/octet-stream.
     */
    private static String contentType(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (lower.endsWith(".json") || lower.endsWith(".webmanifest")) return "application/json";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }
}
