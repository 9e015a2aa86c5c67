package xyz.garririo.bedrocksimplevoice.common.pairing;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Links to the relay portal's pairing page. */
public final class PairingLinks {
    private PairingLinks() {
    }

    public static String pairingUrl(String publicUrl, String code, String serverId) {
        String base = publicUrl.endsWith("/") ? publicUrl.substring(0, publicUrl.length() - 1) : publicUrl;
        return base + "/pair?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                + "&server=" + URLEncoder.encode(serverId, StandardCharsets.UTF_8);
    }
}
