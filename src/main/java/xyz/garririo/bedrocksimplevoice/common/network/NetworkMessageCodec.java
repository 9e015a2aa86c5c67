/*
 * Builds and checks the signed packets that backends exchange within one network. encode writes a
 * fixed header, sender and target ids, an optional player UUID and a length-prefixed payload, then
 * appends a signature over all of it made with the shared secret. decode checks size and signature
 * before parsing, then magic, version, type, clock skew, network id and exact length. It claims
 * the nonce in the replay cache last, and throws NetworkProtocolException with a short code at the
 * first failure. Encoder and decoder must share the secret, network id and field order.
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
import java.util.UUID;

public final class NetworkMessageCodec {
    private final byte[] secret;
    private final String networkId;
    private final Duration allowedSkew;
    /**
     * Records each accepted nonce until its timestamp plus allowedSkew, so a repeat inside that
     * window is refused.
     */
    private final NetworkReplayCache replayCache;
    private final SecureRandom random;

    public NetworkMessageCodec(
            byte[] secret,
            String networkId,
            Duration allowedSkew,
            NetworkReplayCache replayCache) {
        this(secret, networkId, allowedSkew, replayCache, new SecureRandom());
    }

    NetworkMessageCodec(
            byte[] secret,
            String networkId,
            Duration allowedSkew,
            NetworkReplayCache replayCache,
            SecureRandom random) {
        this.secret = Arrays.copyOf(secret, secret.length);
        if (this.secret.length < NetworkProtocol.MIN_SECRET_BYTES) {
            throw new NetworkProtocolException("weak_secret");
        }
        // The network id is normalized once here, so encode writes the trimmed form and decode
        // compares against it.
        this.networkId = requireIdentifier(networkId);
        this.allowedSkew = allowedSkew;
        this.replayCache = replayCache;
        this.random = random;
    }

    public byte[] encode(
            NetworkMessageType type,
            String sourceId,
            String targetId,
            UUID playerId,
            byte[] payload,
            Instant now) {
        // A null payload is encoded as zero length.
        byte[] safePayload = payload == null ? new byte[0] : Arrays.copyOf(payload, payload.length);
        if (safePayload.length > NetworkProtocol.MAX_PAYLOAD_BYTES) {
            throw new NetworkProtocolException("payload_too_large");
        }
        byte[] nonce = new byte[NetworkProtocol.NONCE_BYTES];
        random.nextBytes(nonce);
        try {
            ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(contentBytes)) {
                output.writeInt(NetworkProtocol.MESSAGE_MAGIC);
                output.writeByte(NetworkProtocol.VERSION);
                output.writeByte(type.id());
                output.writeLong(now.toEpochMilli());
                output.write(nonce);
                NetworkIo.writeString(output, networkId, 64);
                NetworkIo.writeString(output, requireIdentifier(sourceId), 64);
                NetworkIo.writeString(output, requireIdentifier(targetId), 64);
                // A presence flag comes before the UUID, so decode knows whether to read one.
                output.writeBoolean(playerId != null);
                if (playerId != null) {
                    NetworkIo.writeUuid(output, playerId);
                }
                output.writeInt(safePayload.length);
                output.write(safePayload);
            }
            byte[] content = contentBytes.toByteArray();
            byte[] signature = NetworkIo.hmac(secret, content);
            ByteArrayOutputStream packet = new ByteArrayOutputStream(content.length + signature.length);
            packet.write(content);
            packet.write(signature);
            byte[] result = packet.toByteArray();
            // The payload cap alone does not bound the whole packet, since the header, ids and
            // signature are added. The total is therefore checked against MAX_MESSAGE_BYTES.
            if (result.length > NetworkProtocol.MAX_MESSAGE_BYTES) {
                throw new NetworkProtocolException("message_too_large");
            }
            return result;
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public NetworkEnvelope decode(byte[] packet, Instant now) {
        // Size is checked before any hashing: the packet must be longer than SIGNATURE_BYTES and
        // no longer than 16,384 bytes.
        if (packet == null
                || packet.length <= NetworkProtocol.SIGNATURE_BYTES
                || packet.length > NetworkProtocol.MAX_MESSAGE_BYTES) {
            throw new NetworkProtocolException("invalid_size");
        }
        int contentLength = packet.length - NetworkProtocol.SIGNATURE_BYTES;
        byte[] content = Arrays.copyOf(packet, contentLength);
        byte[] signature = Arrays.copyOfRange(packet, contentLength, packet.length);
        // The signature is checked before parsing, so no field is read from content not signed
        // with this secret.
        if (!NetworkIo.signaturesEqual(NetworkIo.hmac(secret, content), signature)) {
            throw new NetworkProtocolException("invalid_signature");
        }

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(content))) {
            if (input.readInt() != NetworkProtocol.MESSAGE_MAGIC) {
                throw new NetworkProtocolException("invalid_magic");
            }
            if (input.readUnsignedByte() != NetworkProtocol.VERSION) {
                throw new NetworkProtocolException("unsupported_version");
            }
            // An unknown type id throws unsupported_type from fromId, and that code passes through
            // the first catch unchanged.
            NetworkMessageType type = NetworkMessageType.fromId(input.readUnsignedByte());
            Instant timestamp = Instant.ofEpochMilli(input.readLong());
            // The skew window applies in both directions. With allowedSkew of 30 seconds, a
            // timestamp 31 seconds old or 31 seconds ahead both fail.
            if (Duration.between(timestamp, now).abs().compareTo(allowedSkew) > 0) {
                throw new NetworkProtocolException("expired_timestamp");
            }
            byte[] nonce = input.readNBytes(NetworkProtocol.NONCE_BYTES);
            if (nonce.length != NetworkProtocol.NONCE_BYTES) {
                throw new NetworkProtocolException("truncated");
            }
            String packetNetwork = NetworkIo.readString(input, 64);
            if (!networkId.equals(packetNetwork)) {
                throw new NetworkProtocolException("wrong_network");
            }
            // Ids read from the wire get the same pattern check as ids being sent.
            String sourceId = requireIdentifier(NetworkIo.readString(input, 64));
            String targetId = requireIdentifier(NetworkIo.readString(input, 64));
            UUID playerId = input.readBoolean() ? NetworkIo.readUuid(input) : null;
            int payloadLength = input.readInt();
            // readInt is signed, so a negative length is caught here with payload_too_large rather
            // than failing inside readNBytes.
            if (payloadLength < 0 || payloadLength > NetworkProtocol.MAX_PAYLOAD_BYTES) {
                throw new NetworkProtocolException("payload_too_large");
            }
            byte[] payload = input.readNBytes(payloadLength);
            // A short read and leftover bytes both fail, so the declared length must match the
            // rest of the content exactly.
            if (payload.length != payloadLength || input.available() != 0) {
                throw new NetworkProtocolException("trailing_or_truncated");
            }
            // Claiming the nonce comes last, so packets failing any other check take no replay
            // cache entry. The entry is kept until the packet's timestamp plus the allowed skew,
            // the last moment the timestamp check above still accepts it.
            if (!replayCache.claim(nonce, timestamp.plus(allowedSkew), now)) {
                throw new NetworkProtocolException("replayed_nonce");
            }
            return new NetworkEnvelope(type, packetNetwork, sourceId, targetId, playerId, timestamp, nonce, payload);
        } catch (NetworkProtocolException e) {
            // Codes thrown above keep their meaning. Any other read error or runtime exception
            // becomes malformed_message.
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new NetworkProtocolException("malformed_message", e);
        }
    }

    /**
     * Trims the value, then requires 1 to 64 characters from letters, digits, dot, underscore and
     * hyphen; null becomes empty and fails. " node-1 " becomes "node-1", while "node 1" is
     * rejected.
     */
    private static String requireIdentifier(String value) {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.matches("[A-Za-z0-9._-]{1,64}")) {
            throw new NetworkProtocolException("invalid_identifier");
        }
        return normalized;
    }
}
