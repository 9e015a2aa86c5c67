/*
 * Carries an offer to move a player to another backend: target backend and relay ids, a public
 * URL, a handoff token and its expiry. These are packed into a versioned byte payload and read
 * back. The field order in encode and decode must match exactly: version byte, four capped
 * strings, then the expiry as epoch milliseconds.
 */
package xyz.garririo.bedrocksimplevoice.common.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;

public record HandoffOffer(String targetBackendId,
                           String targetRelayServerId,
                           String publicUrl,
                           String token,
                           Instant expiresAt) {
    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeByte(NetworkProtocol.VERSION);
                NetworkIo.writeString(output, targetBackendId, 64);
                NetworkIo.writeString(output, targetRelayServerId, 64);
                NetworkIo.writeString(output, publicUrl, 512);
                // The token cap reuses MAX_HANDOFF_TOKEN_CHARS, the same bound the token verifier
                // applies to a token string.
                NetworkIo.writeString(output, token, NetworkProtocol.MAX_HANDOFF_TOKEN_CHARS);
                // toEpochMilli drops any sub-millisecond part, so decode returns the expiry at
                // millisecond precision only.
                output.writeLong(expiresAt.toEpochMilli());
            }
            byte[] result = bytes.toByteArray();
            // The size is checked on the finished bytes, so a caller gets payload_too_large here
            // instead of an oversized payload being returned.
            if (result.length > NetworkProtocol.MAX_PAYLOAD_BYTES) {
                throw new NetworkProtocolException("payload_too_large");
            }
            return result;
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static HandoffOffer decode(byte[] payload) {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
            if (input.readUnsignedByte() != NetworkProtocol.VERSION) {
                throw new NetworkProtocolException("unsupported_payload_version");
            }
            HandoffOffer result = new HandoffOffer(
                    NetworkIo.readString(input, 64),
                    NetworkIo.readString(input, 64),
                    NetworkIo.readString(input, 512),
                    NetworkIo.readString(input, NetworkProtocol.MAX_HANDOFF_TOKEN_CHARS),
                    Instant.ofEpochMilli(input.readLong()));
            if (input.available() != 0) {
                throw new NetworkProtocolException("trailing_payload");
            }
            return result;
        } catch (NetworkProtocolException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new NetworkProtocolException("malformed_payload", e);
        }
    }
}
