/*
 * Turns a backend's announcement (relay server id, public URL, plugin version and a voice-ready
 * flag) into a versioned byte payload and parses it back. encode and decode must agree field by
 * field: a version byte, then three length-capped strings in fixed order, then one boolean.
 */
package xyz.garririo.bedrocksimplevoice.common.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public record BackendHello(String relayServerId,
                           String publicUrl,
                           String pluginVersion,
                           boolean voiceReady) {
    /**
     * Writes only to an in-memory stream, so an IOException is wrapped in IllegalStateException
     * rather than declared. The string caps are 64, 512 and 32, in that order.
     */
    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeByte(NetworkProtocol.VERSION);
                NetworkIo.writeString(output, relayServerId, 64);
                NetworkIo.writeString(output, publicUrl, 512);
                NetworkIo.writeString(output, pluginVersion, 32);
                output.writeBoolean(voiceReady);
            }
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Rejects a payload whose first byte is not the protocol version, and also any bytes left
     * after the boolean.
     */
    public static BackendHello decode(byte[] payload) {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
            if (input.readUnsignedByte() != NetworkProtocol.VERSION) {
                throw new NetworkProtocolException("unsupported_payload_version");
            }
            BackendHello result = new BackendHello(
                    NetworkIo.readString(input, 64),
                    NetworkIo.readString(input, 512),
                    NetworkIo.readString(input, 32),
                    input.readBoolean());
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
