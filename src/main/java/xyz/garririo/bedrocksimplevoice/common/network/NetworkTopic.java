package xyz.garririo.bedrocksimplevoice.common.network;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The topic under which a network's backends and status subscribers meet on a relay: an HMAC of
 * the network id under the network secret, as 43 unpadded URL-safe Base64 characters. The relay
 * never learns the secret from it.
 */
public final class NetworkTopic {
    private NetworkTopic() {
    }

    public static String derive(byte[] secret, String networkId) {
        byte[] digest = NetworkIo.hmac(secret,
                ("bsv-network-topic-v1:" + networkId).getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
