/*
 * Issues and checks signed handoff tokens that let one backend pass a player to another. issue
 * packs the issue time, expiry, a random nonce, network and backend ids, the player UUID and a
 * cleaned device name. It appends a signature made with the shared secret and Base64url-encodes
 * the result without padding. verify checks size and signature before parsing. It then checks
 * structure and time bounds, then network, target backend and expiry, and reports rejection as a
 * status. Both sides must hold the same secret and field order.
 */
package xyz.garririo.bedrocksimplevoice.common.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

public final class HandoffTokenCodec {
    private final byte[] secret;
    private final SecureRandom random;

    public HandoffTokenCodec(byte[] secret) {
        this(secret, new SecureRandom());
    }

    HandoffTokenCodec(byte[] secret, SecureRandom random) {
        // Keeps a private copy of the key, and refuses one shorter than MIN_SECRET_BYTES with
        // weak_secret.
        this.secret = Arrays.copyOf(secret, secret.length);
        if (this.secret.length < NetworkProtocol.MIN_SECRET_BYTES) {
            throw new NetworkProtocolException("weak_secret");
        }
        this.random = random;
    }

    public String issue(
            String networkId,
            String sourceBackendId,
            String targetBackendId,
            String targetRelayServerId,
            UUID playerId,
            String deviceName,
            Instant now,
            Duration lifetime) {
        // Lifetime must be from 3 to 30 seconds inclusive. A lifetime of 2 or 31 seconds gives
        // invalid_handoff_lifetime, while 30 seconds passes and matches the largest span verify
        // accepts.
        if (lifetime == null || lifetime.compareTo(Duration.ofSeconds(3L)) < 0
                || lifetime.compareTo(Duration.ofSeconds(30L)) > 0) {
            throw new NetworkProtocolException("invalid_handoff_lifetime");
        }
        Instant expiresAt = now.plus(lifetime);
        byte[] nonce = new byte[NetworkProtocol.NONCE_BYTES];
        random.nextBytes(nonce);
        try {
            ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(contentBytes)) {
                output.writeInt(NetworkProtocol.HANDOFF_MAGIC);
                output.writeByte(NetworkProtocol.VERSION);
                output.writeLong(now.toEpochMilli());
                output.writeLong(expiresAt.toEpochMilli());
                output.write(nonce);
                NetworkIo.writeString(output, networkId, 64);
                NetworkIo.writeString(output, sourceBackendId, 64);
                NetworkIo.writeString(output, targetBackendId, 64);
                NetworkIo.writeString(output, targetRelayServerId, 64);
                NetworkIo.writeUuid(output, playerId);
                NetworkIo.writeString(output, sanitizeDeviceName(deviceName), 64);
            }
            byte[] content = contentBytes.toByteArray();
            ByteArrayOutputStream tokenBytes = new ByteArrayOutputStream();
            tokenBytes.write(content);
            // The signature covers everything written above, header and nonce included, and is
            // appended raw after the content. verify reads the final SIGNATURE_BYTES bytes back as
            // this signature.
            tokenBytes.write(NetworkIo.hmac(secret, content));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public HandoffTokenValidation verify(
            String token,
            String expectedNetworkId,
            String expectedBackendId,
            Instant now) {
        // Cheap checks come first: a null, blank or over-long token is INVALID before any decoding
        // or signing work.
        if (token == null || token.isBlank() || token.length() > NetworkProtocol.MAX_HANDOFF_TOKEN_CHARS) {
            return HandoffTokenValidation.failure(HandoffTokenValidation.Status.INVALID);
        }
        byte[] packet;
        try {
            packet = Base64.getUrlDecoder().decode(token);
        } catch (IllegalArgumentException ignored) {
            return HandoffTokenValidation.failure(HandoffTokenValidation.Status.INVALID);
        }
        // A packet must hold at least one content byte beyond the signature, and no more than
        // MAX_PAYLOAD_BYTES in total.
        if (packet.length <= NetworkProtocol.SIGNATURE_BYTES
                || packet.length > NetworkProtocol.MAX_PAYLOAD_BYTES) {
            return HandoffTokenValidation.failure(HandoffTokenValidation.Status.INVALID);
        }
        int contentLength = packet.length - NetworkProtocol.SIGNATURE_BYTES;
        byte[] content = Arrays.copyOf(packet, contentLength);
        byte[] signature = Arrays.copyOfRange(packet, contentLength, packet.length);
        byte[] expectedSignature = NetworkIo.hmac(secret, content);
        // Nothing below parses content whose signature does not match.
        if (!NetworkIo.signaturesEqual(expectedSignature, signature)) {
            return HandoffTokenValidation.failure(HandoffTokenValidation.Status.INVALID);
        }

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(content))) {
            if (input.readInt() != NetworkProtocol.HANDOFF_MAGIC
                    || input.readUnsignedByte() != NetworkProtocol.VERSION) {
                return HandoffTokenValidation.failure(HandoffTokenValidation.Status.INVALID);
            }
            Instant issuedAt = Instant.ofEpochMilli(input.readLong());
            Instant expiresAt = Instant.ofEpochMilli(input.readLong());
            byte[] nonce = input.readNBytes(NetworkProtocol.NONCE_BYTES);
            String networkId = NetworkIo.readString(input, 64);
            String sourceBackendId = NetworkIo.readString(input, 64);
            String targetBackendId = NetworkIo.readString(input, 64);
            String targetRelayServerId = NetworkIo.readString(input, 64);
            UUID playerId = NetworkIo.readUuid(input);
            String deviceName = NetworkIo.readString(input, 64);
            // Structural and time checks: no trailing bytes, a full nonce, an issue time at most 2
            // seconds ahead of now, expiry after issue, and a span of at most 30 seconds. A token
            // claiming issue 5 seconds in the future is INVALID, not EXPIRED.
            if (input.available() != 0
                    || nonce.length != NetworkProtocol.NONCE_BYTES
                    || issuedAt.isAfter(now.plusSeconds(2L))
                    || !expiresAt.isAfter(issuedAt)
                    || Duration.between(issuedAt, expiresAt).compareTo(Duration.ofSeconds(30L)) > 0) {
                return HandoffTokenValidation.failure(HandoffTokenValidation.Status.INVALID);
            }
            // Network is checked before backend, and both before expiry, so an expired token for
            // the wrong backend reports WRONG_BACKEND. A null expected id throws here and ends up
            // as INVALID through the catch below.
            if (!expectedNetworkId.equals(networkId)) {
                return HandoffTokenValidation.failure(HandoffTokenValidation.Status.WRONG_NETWORK);
            }
            if (!expectedBackendId.equals(targetBackendId)) {
                return HandoffTokenValidation.failure(HandoffTokenValidation.Status.WRONG_BACKEND);
            }
            // Expiry is exclusive. With issue at 0 ms and a 10-second lifetime, now at 9,999 ms
            // passes and now at 10,000 ms is EXPIRED.
            if (!now.isBefore(expiresAt)) {
                return HandoffTokenValidation.failure(HandoffTokenValidation.Status.EXPIRED);
            }
            return HandoffTokenValidation.valid(new HandoffTokenClaims(
                    networkId,
                    sourceBackendId,
                    targetBackendId,
                    targetRelayServerId,
                    playerId,
                    deviceName,
                    issuedAt,
                    expiresAt,
                    nonce));
        } catch (IOException | RuntimeException ignored) {
            // Read errors such as a short string, and exceptions from the claims constructor, all
            // map to INVALID.
            return HandoffTokenValidation.failure(HandoffTokenValidation.Status.INVALID);
        }
    }

    /**
     * Trims the name, strips control characters, and falls back to a fixed label when the name is
     * null or nothing is left. It then cuts to 48 characters, so a 60-character name keeps its
     * first 48.
     */
    private static String sanitizeDeviceName(String value) {
        String cleaned = value == null ? "Transferred browser" : value.trim()
                .replaceAll("[\\p{Cntrl}]", "");
        if (cleaned.isBlank()) {
            cleaned = "Transferred browser";
        }
        return cleaned.length() <= 48 ? cleaned : cleaned.substring(0, 48);
    }
}
