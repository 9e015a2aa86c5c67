/*
 * Central product constants: display names, identifiers, relay and download addresses, directory,
 * channel and command names, and permission nodes. It also maps each canonical permission to the
 * older or alternate names that count as the same capability. legacyPermission rewrites the
 * canonical prefix to the legacy one. permissionAliases starts from that result, adds the fixed
 * aliases chosen by a switch, and returns an immutable copy.
 */
package xyz.garririo.bedrocksimplevoice.common;

import java.util.LinkedHashSet;
import java.util.Set;

/** Central Bedrock Simple Voice metadata. */
public final class ProductInfo {
    public static final String PRODUCT_NAME = "Bedrock Simple Voice";
    public static final String TECHNICAL_NAME = "BedrockSimpleVoice";
    public static final String SHORT_NAME = "BSV";
    public static final String AUTHOR = "ExampleAuthor";
    public static final String PACKAGE_BASE = "xyz.garririo.bedrocksimplevoice";
    public static final String FABRIC_MOD_ID = "bedrocksimplevoice";

    public static final String MANAGED_RELAY_URL = "https://voice.relay.example";
    public static final String MANAGED_RELAY_CONTROL_URL = "wss://voice.relay.example/relay/server";
    public static final String GITHUB_REPOSITORY = "ExampleAuthor/SimpleVoice-Geyser";
    public static final String GITHUB_RELEASES_URL =
            "https://github.com/ExampleAuthor/SimpleVoice-Geyser/releases";
    public static final String MODRINTH_PROJECT_SLUG = "bedrock-simple-voice";
    public static final String MODRINTH_DOWNLOAD_URL =
            "https://modrinth.com/plugin/bedrock-simple-voice";
    /**
     * The Modrinth project id reuses the slug string, so the two values always match.
     */
    public static final String MODRINTH_PROJECT_ID = MODRINTH_PROJECT_SLUG;


    public static final String DATA_DIRECTORY = "BedrockSimpleVoice";
    public static final String LEGACY_DATA_DIRECTORY = "SimpleVoice-Geyser";
    public static final String NETWORK_CHANNEL = "bedrocksimplevoice:network";
    public static final String PRIMARY_COMMAND = "bedrocksimplevoice";
    public static final String SHORT_COMMAND = "bsv";
    public static final String PLAYER_COMMAND = "voice";
    public static final String LEGACY_COMMAND = "svg";
    public static final String PERMISSION_PREFIX = "bedrocksimplevoice.";
    public static final String LEGACY_PERMISSION_PREFIX = "svg.";
    /**
     * Set.of makes this immutable and would fail at class initialisation if a name were listed
     * twice; its iteration order is unspecified.
     */
    public static final Set<String> CANONICAL_PERMISSIONS = Set.of(
            "bedrocksimplevoice.use",
            "bedrocksimplevoice.pair",
            "bedrocksimplevoice.sessions",
            "bedrocksimplevoice.sessions.revoke",
            "bedrocksimplevoice.groups",
            "bedrocksimplevoice.admin",
            "bedrocksimplevoice.admin.status",
            "bedrocksimplevoice.admin.sessions",
            "bedrocksimplevoice.admin.revoke",
            "bedrocksimplevoice.admin.diagnose",
            "bedrocksimplevoice.admin.mute",
            "bedrocksimplevoice.admin.ban"
    );

    /**
     * Returns null for null input or any name without the canonical prefix; otherwise it swaps
     * only the prefix, e.g. "bedrocksimplevoice.admin.ban" becomes "svg.admin.ban".
     */
    public static String legacyPermission(String canonicalPermission) {
        return canonicalPermission != null
                && canonicalPermission.startsWith(PERMISSION_PREFIX)
                        ? LEGACY_PERMISSION_PREFIX
                                + canonicalPermission.substring(PERMISSION_PREFIX.length())
                        : null;
    }

    /**
     * Permissions accepted as equivalent names for one canonical capability.
     *
     * <p>The canonical permission itself is not part of the returned set.
     */
    public static Set<String> permissionAliases(String canonicalPermission) {

        // The set drops duplicates, e.g. "svg.admin.status" comes from both the prefix rewrite and
        // addAdminAliases but is stored once.
        LinkedHashSet<String> aliases = new LinkedHashSet<>();
        String legacyAlias = legacyPermission(canonicalPermission);
        if (legacyAlias != null) {
            aliases.add(legacyAlias);
        }

        // String.valueOf turns null into "null", so a null permission reaches the empty default
        // branch instead of throwing, and the result is an empty set.
        switch (String.valueOf(canonicalPermission)) {
            case "bedrocksimplevoice.use" -> {
                aliases.add("bedrocksimplevoice.voice.use");
                aliases.add("bedrocksimplevoice.vc.join");
                aliases.add("svg.voice.use");
                aliases.add("svg.vc.join");
            }
            case "bedrocksimplevoice.pair" -> {
                aliases.add("bedrocksimplevoice.voice.pair");
                aliases.add("bedrocksimplevoice.vc.join");
                aliases.add("svg.voice.pair");
                aliases.add("svg.vc.join");
            }
            case "bedrocksimplevoice.sessions" -> {
                aliases.add("bedrocksimplevoice.voice.sessions");
                aliases.add("svg.voice.sessions");
            }
            case "bedrocksimplevoice.sessions.revoke" -> {
                aliases.add("bedrocksimplevoice.voice.sessions.revoke");
                aliases.add("svg.voice.sessions.revoke");
            }
            case "bedrocksimplevoice.groups" -> {
                aliases.add("bedrocksimplevoice.voice.groups");
                aliases.add("bedrocksimplevoice.vc.group");
                aliases.add("bedrocksimplevoice.vc.group.join");
                aliases.add("bedrocksimplevoice.vc.group.create");
                aliases.add("svg.voice.groups");
                aliases.add("svg.vc.group");
                aliases.add("svg.vc.group.join");
                aliases.add("svg.vc.group.create");
            }
            case "bedrocksimplevoice.admin" -> {
                aliases.add("bedrocksimplevoice.voice.admin");
                aliases.add("svg.voice.admin");
                aliases.add("svg.admin");
            }
            // Each admin sub-permission gets the same three alias shapes, built from its action
            // word.
            case "bedrocksimplevoice.admin.status" -> addAdminAliases(aliases, "status");
            case "bedrocksimplevoice.admin.sessions" -> addAdminAliases(aliases, "sessions");
            case "bedrocksimplevoice.admin.revoke" -> addAdminAliases(aliases, "revoke");
            case "bedrocksimplevoice.admin.diagnose" -> addAdminAliases(aliases, "diagnose");
            case "bedrocksimplevoice.admin.mute" -> addAdminAliases(aliases, "mute");
            case "bedrocksimplevoice.admin.ban" -> addAdminAliases(aliases, "ban");
            default -> {
            }
        }

        // Keeps the rule that the canonical name is never returned as its own alias, even if a
        // later mapping lists it.
        aliases.remove(canonicalPermission);
        // The returned set cannot be modified, and its iteration order is unspecified even though
        // a LinkedHashSet was used to build it.
        return Set.copyOf(aliases);
    }

    /**
     * Adds "bedrocksimplevoice.voice.admin.<action>", "svg.voice.admin.<action>" and
     * "svg.admin.<action>" for one action word.
     */
    private static void addAdminAliases(Set<String> aliases, String action) {
        aliases.add("bedrocksimplevoice.voice.admin." + action);
        aliases.add("svg.voice.admin." + action);
        aliases.add("svg.admin." + action);
    }

    /**
     * Private constructor; the class only holds static members.
     */
    private ProductInfo() {
    }
}
