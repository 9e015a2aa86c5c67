/*
 * Holds the server name, versions, pairing code length, icon and installation id. The
 * five-argument constructor sets an empty installation id, and empty() supplies defaults when
 * nothing else is known.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

record ServerMetadata(
        String name,
        String pluginVersion,
        String buildId,
        int pairingCodeLength,
        byte[] icon,
        String installationId) {
    ServerMetadata(String name, String pluginVersion, String buildId, int pairingCodeLength, byte[] icon) {
        this(name, pluginVersion, buildId, pairingCodeLength, icon, "");
    }

    /**
     * Returns the first 12 bytes of the icon's SHA-256 digest as 24 hex characters, so the value
     * changes whenever the icon bytes change.
     */
    String iconVersion() {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(icon), 0, 12);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    static ServerMetadata empty() {
        return new ServerMetadata("Minecraft Server", "unknown", "unknown", 8, new byte[0]);
    }
}
