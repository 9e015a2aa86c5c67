/*
 * Holds the fields recovered from a verified handoff token. The compact constructor rejects null
 * for any field and requires the nonce to be exactly NONCE_BYTES long. The nonce array is copied
 * on the way in and again on each read, so neither the code that built the claims nor a reader can
 * change the stored bytes.
 */
package xyz.garririo.bedrocksimplevoice.common.network;

import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public record HandoffTokenClaims(String networkId,
                                 String sourceBackendId,
                                 String targetBackendId,
                                 String targetRelayServerId,
                                 UUID playerId,
                                 String deviceName,
                                 Instant issuedAt,
                                 Instant expiresAt,
                                 byte[] nonce) {
    public HandoffTokenClaims {
        Objects.requireNonNull(networkId, "networkId");
        Objects.requireNonNull(sourceBackendId, "sourceBackendId");
        Objects.requireNonNull(targetBackendId, "targetBackendId");
        Objects.requireNonNull(targetRelayServerId, "targetRelayServerId");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(deviceName, "deviceName");
        Objects.requireNonNull(issuedAt, "issuedAt");
        Objects.requireNonNull(expiresAt, "expiresAt");
        nonce = Arrays.copyOf(Objects.requireNonNull(nonce, "nonce"), nonce.length);
        // With NONCE_BYTES at 16, this is the 128 bits the message names.
        if (nonce.length != NetworkProtocol.NONCE_BYTES) {
            throw new IllegalArgumentException("nonce must contain exactly 128 bits");
        }
    }

    @Override
    public byte[] nonce() {
        return Arrays.copyOf(nonce, nonce.length);
    }
}
