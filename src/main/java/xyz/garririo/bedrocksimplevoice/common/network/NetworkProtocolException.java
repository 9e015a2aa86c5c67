package xyz.garririo.bedrocksimplevoice.common.network;

/**
 * Unchecked failure of the network protocol. The message is a short machine-readable code such as
 * invalid_signature or replayed_nonce.
 */
public final class NetworkProtocolException extends RuntimeException {
    public NetworkProtocolException(String code) {
        super(code);
    }

    public NetworkProtocolException(String code, Throwable cause) {
        super(code, cause);
    }
}
