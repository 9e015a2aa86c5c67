package xyz.garririo.bedrocksimplevoice.common.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of the public website: the site name, the operator data for the generated imprint and
 * privacy pages, and the accent colour of the stylesheet. Self-hosted relays read them from
 * website.json; without operator data the legal pages stay disabled.
 */
public record WebsiteSettings(String siteName, String operatorName, String operatorAddress,
                              String operatorContact, String accentColor, boolean staticLegalPages) {
    private static final Set<String> KEYS = Set.of("siteName", "operatorName", "operatorAddress",
            "operatorContact", "accentColor");
    private static final Map<String, String> LEGAL_KINDS = Map.of(
            "/impressum", "imprint", "/datenschutz", "privacy",
            "/en/imprint", "imprint", "/en/privacy", "privacy");
    private static final Map<String, String> CANONICAL_GUIDES = Map.of(
            "/anleitung", "/docs/", "/guide", "/docs/", "/en/guide", "/en/docs/");
    private static final String DEFAULT_NAME = "Bedrock Simple Voice Relay";
    private static final String DEFAULT_COLOR = "#3fb68b";

    public static WebsiteSettings managed() {
        return new WebsiteSettings("Bedrock Simple Voice", "", "", "", DEFAULT_COLOR, true);
    }

    public static WebsiteSettings selfHostedDefaults() {
        return new WebsiteSettings(DEFAULT_NAME, "", "", "", DEFAULT_COLOR, false);
    }

    /** A missing file gives the defaults; an unreadable or invalid one throws IOException. */
    public static WebsiteSettings load(Path path) throws IOException {
        String text;
        try {
            text = Files.readString(path, StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            return selfHostedDefaults();
        }
        try {
            JSONObject json = new JSONObject(text);
            for (String key : json.keySet()) {
                if (!KEYS.contains(key)) throw new IOException("Unknown website.json key: " + key);
            }
            String color = json.optString("accentColor", DEFAULT_COLOR);
            if (!color.matches("#[0-9A-Fa-f]{6}")) throw new IOException("accentColor must look like #3fb68b.");
            return new WebsiteSettings(json.optString("siteName", DEFAULT_NAME).strip(),
                    json.optString("operatorName", "").strip(), json.optString("operatorAddress", "").strip(),
                    json.optString("operatorContact", "").strip(), color, false);
        } catch (JSONException invalid) {
            throw new IOException("website.json is not a valid JSON object.", invalid);
        }
    }

    /** Generated legal pages need the operator's name, address and contact. */
    private boolean legalPagesEnabled() {
        return staticLegalPages
                || !operatorName.isEmpty() && !operatorAddress.isEmpty() && !operatorContact.isEmpty();
    }

    public boolean blocked(String path) {
        return !legalPagesEnabled() && !legalKind(path.replace("/index.html", "")).isEmpty();
    }

    public static String legalKind(String path) {
        return LEGAL_KINDS.getOrDefault(stripSlash(path), "");
    }

    public static String canonicalGuide(String path) {
        return CANONICAL_GUIDES.getOrDefault(stripSlash(path), "");
    }

    /** The guides point at the pairing page, which walks a player through joining. */
    public static String guideResource(String path) {
        return "/docs".equals(stripSlash(path)) || "/en/docs".equals(stripSlash(path)) ? "/index.html" : path;
    }

    public String legalPage(String path, String contextPath) {
        boolean english = path.startsWith("/en/");
        boolean imprint = "imprint".equals(legalKind(path));
        String title = english ? (imprint ? "Imprint" : "Privacy policy") : (imprint ? "Impressum" : "Datenschutzerklärung");
        String body;
        if (imprint) {
            body = "<p>" + (english ? "Operator of this relay:" : "Betreiber dieses Relays:") + "</p><address>"
                    + escape(operatorName) + "<br>" + escape(operatorAddress).replace("\n", "<br>") + "<br>"
                    + escape(operatorContact) + "</address>";
        } else {
            body = english
                    ? "<p>This relay connects browsers with Minecraft servers for voice chat. To do so it processes IP "
                    + "addresses, pairing codes and connection data only while a connection lasts and for abuse "
                    + "protection. Voice is relayed, not recorded. There is no tracking and no advertising.</p>"
                    + "<p>Responsible: " + escape(operatorName) + ", " + escape(operatorContact) + "</p>"
                    : "<p>Dieses Relay verbindet Browser mit Minecraft-Servern für den Sprachchat. Dafür verarbeitet es "
                    + "IP-Adressen, Pairing-Codes und Verbindungsdaten nur während einer Verbindung und zum Schutz "
                    + "vor Missbrauch. Sprache wird weitergeleitet, nicht aufgezeichnet. Es gibt kein Tracking und "
                    + "keine Werbung.</p><p>Verantwortlich: " + escape(operatorName) + ", " + escape(operatorContact) + "</p>";
        }
        return render(path, "<!doctype html><html lang=\"" + (english ? "en" : "de") + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title
                + " – {{siteName}}</title><link rel=\"stylesheet\" href=\"{{base}}/website.css\"></head><body><main><h1>"
                + title + "</h1>" + body + "</main><footer>{{legalLinks}}</footer></body></html>", contextPath);
    }

    public String css() {
        return """
                :root { color-scheme: dark; --accent: %s; }
                body { margin: 0; font: 16px/1.5 system-ui, sans-serif; background: #101217; color: #e8eaf0; }
                main { max-width: 44rem; margin: 0 auto; padding: 1.5rem; }
                a { color: var(--accent); }
                input, button { font: inherit; padding: .5rem .75rem; border-radius: .4rem; border: 1px solid #3a3f4b; }
                input { background: #1b1e26; color: inherit; }
                button { background: var(--accent); color: #101217; border: 0; cursor: pointer; }
                .card { background: #1b1e26; border-radius: .6rem; padding: 1rem; margin: 1rem 0; }
                .error { color: #ff7b72; }
                .hidden { display: none; }
                img.qr { background: #fff; width: 12rem; height: 12rem; }
                img.icon { width: 4rem; height: 4rem; }
                table { border-collapse: collapse; } td, th { padding: .25rem .75rem; text-align: left; }
                footer { text-align: center; padding: 1rem; color: #9aa0ad; }
                """.formatted(accentColor);
    }

    /** Fills the site name, the context path and the links to the enabled legal pages. */
    public String render(String path, String html, String contextPath) {
        boolean english = path.startsWith("/en/");
        String links = !legalPagesEnabled() ? "" : english
                ? "<a href=\"" + contextPath + "/en/imprint\">Imprint</a> · <a href=\"" + contextPath + "/en/privacy\">Privacy</a>"
                : "<a href=\"" + contextPath + "/impressum\">Impressum</a> · <a href=\"" + contextPath + "/datenschutz\">Datenschutz</a>";
        return html.replace("{{siteName}}", escape(siteName)).replace("{{legalLinks}}", links)
                .replace("{{base}}", contextPath);
    }

    private static String stripSlash(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
