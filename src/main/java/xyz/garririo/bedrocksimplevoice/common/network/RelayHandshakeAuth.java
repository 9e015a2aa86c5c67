package xyz.garririo.bedrocksimplevoice.common.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.function.Function;

/**
 * Signed WebSocket upgrades for private relays. The peer sends the headers below; the signature
 * is HMAC-SHA256 under the network secret over {@link #signedText}, as unpadded URL-safe Base64.
 */
public final class RelayHandshakeAuth {
    public static final String TIMESTAMP_HEADER = "X-BSV-Relay-Timestamp";
    public static final String NONCE_HEADER = "X-BSV-Relay-Nonce";
    public static final String SIGNATURE_HEADER = "X-BSV-Relay-Signature";
    /** Timestamps further than this from the relay's clock, either way, are refused. */
    public static final Duration ALLOWED_SKEW = Duration.ofSeconds(30);

    private RelayHandshakeAuth() {
    }

    /** Decodes a URL-safe Base64 network secret of at least MIN_SECRET_BYTES bytes. */
    public static byte[] decodeSecret(String secret) {
        if (secret == null) throw new IllegalArgumentException("authentication.secret is missing.");
        byte[] decoded = Base64.getUrlDecoder().decode(secret.trim());
        if (decoded.length < NetworkProtocol.MIN_SECRET_BYTES) {
            throw new IllegalArgumentException("authentication.secret must be URL-safe Base64 of at least "
                    + NetworkProtocol.MIN_SECRET_BYTES + " bytes.");
        }
        return decoded;
    }

    /** SHA-256 of the credential, so a signature binds the token without carrying it. */
    public static String credentialBinding(String credential) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(credential).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text a peer signs: one line each, in this order. A null identity or binding is empty. */
    public static String signedText(String resource, String identity, String binding, long timestamp, String nonce) {
        return "bsv-relay-handshake-v1\n" + resource + "\n" + (identity == null ? "" : identity) + "\n"
                + (binding == null ? "" : binding) + "\n" + timestamp + "\n" + nonce;
    }

    public static boolean verify(byte[] secret, String resource, String identity, String binding,
                                 Function<String, String> headers, NetworkReplayCache replay, Instant now) {
        try {
            long timestamp = Long.parseLong(headers.apply(TIMESTAMP_HEADER));
            String nonce = headers.apply(NONCE_HEADER);
            byte[] nonceBytes = Base64.getUrlDecoder().decode(nonce);
            byte[] supplied = Base64.getUrlDecoder().decode(headers.apply(SIGNATURE_HEADER));
            if (nonceBytes.length != NetworkProtocol.NONCE_BYTES
                    || Duration.between(Instant.ofEpochSecond(timestamp), now).abs().compareTo(ALLOWED_SKEW) > 0) {
                return false;
            }
            byte[] expected = NetworkIo.hmac(secret,
                    signedText(resource, identity, binding, timestamp, nonce).getBytes(StandardCharsets.UTF_8));
            // The nonce is claimed only for a valid signature, so forged requests take no entry.
            return NetworkIo.signaturesEqual(expected, supplied)
                    && replay.claim(nonceBytes, now.plus(ALLOWED_SKEW.multipliedBy(2)), now);
        } catch (RuntimeException malformed) {
            return false;
        }
    }
}
