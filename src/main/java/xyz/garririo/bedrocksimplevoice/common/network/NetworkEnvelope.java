/*
 * Holds one decoded network message with its type, sender, target, optional player, timestamp,
 * nonce and payload. Every field except playerId must be non-null. The two byte arrays are copied
 * when the record is built and again on each read, so callers cannot alter a stored envelope.
 */
package xyz.garririo.bedrocksimplevoice.common.network;

import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public record NetworkEnvelope(NetworkMessageType type,
                              String networkId,
                              String sourceId,
                              String targetId,
                              UUID playerId,
                              Instant timestamp,
                              byte[] nonce,
                              byte[] payload) {
    /**
     * playerId may be null; the codec writes a presence flag and omits the UUID.
     */
    public NetworkEnvelope {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(networkId, "networkId");
        Objects.requireNonNull(sourceId, "sourceId");
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(timestamp, "timestamp");
        nonce = Arrays.copyOf(Objects.requireNonNull(nonce, "nonce"), nonce.length);
        payload = Arrays.copyOf(Objects.requireNonNull(payload, "payload"), payload.length);
    }

    @Override
    public byte[] nonce() {
        return Arrays.copyOf(nonce, nonce.length);
    }

    @Override
    public byte[] payload() {
        return Arrays.copyOf(payload, payload.length);
    }
}
