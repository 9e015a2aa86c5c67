/*
 * Works out the client IP for a connection, honouring X-Forwarded-For only when the direct peer
 * lies in a configured trusted proxy CIDR block. All blocks are parsed in the constructor, which
 * throws IllegalArgumentException on any malformed entry, so bad configuration fails at
 * construction rather than per request. resolve then walks the header from the right and stops at
 * the first hop that is not a trusted proxy.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

final class ClientAddressResolver {
    private final List<CidrBlock> trustedProxies;

    ClientAddressResolver(List<String> trustedProxyCidrs) {
        List<CidrBlock> parsed = new ArrayList<>();
        for (String value : trustedProxyCidrs) {
            parsed.add(CidrBlock.parse(value));
        }
        this.trustedProxies = List.copyOf(parsed);
    }

    /**
     * Returns "unknown" when the remote address is not an InetSocketAddress or has no address;
     * header looks up a request header by name.
     */
    String resolve(SocketAddress remoteAddress, Function<String, String> header) {
        InetAddress peer = remoteAddress instanceof InetSocketAddress socket
                ? socket.getAddress()
                : null;
        if (peer == null) {
            return "unknown";
        }
        if (!trusted(peer)) {
            return peer.getHostAddress();
        }

        String forwarded = header.apply("X-Forwarded-For");
        // A missing header or one over 4096 characters falls back to the direct peer.
        if (forwarded == null || forwarded.length() > 4_096) {
            return peer.getHostAddress();
        }

        // Walk right-to-left. Accept only addresses while every hop before them was a trusted proxy.
        String[] chain = forwarded.split(",");
        InetAddress current = peer;
        for (int index = chain.length - 1; index >= 0 && trusted(current); index--) {
            InetAddress parsed = numericAddress(chain[index].trim());
            if (parsed == null) {
                return peer.getHostAddress();
            }
            current = parsed;
        }
        return current.getHostAddress();
    }

    private boolean trusted(InetAddress address) {
        return trustedProxies.stream().anyMatch(block -> block.contains(address));
    }

    private static InetAddress numericAddress(String value) {
        String candidate = value == null ? "" : value.trim();
        // Accepts only hex digits, colons and dots, up to 64 characters, before parsing; anything
        // else counts as unparseable.
        if (candidate.isBlank() || candidate.length() > 64 || !candidate.matches("[0-9A-Fa-f:.]+")) {
            return null;
        }
        try {
            return InetAddress.getByName(candidate);
        } catch (UnknownHostException ignored) {
            return null;
        }
    }

    /**
     * network is stored already masked, so contains only has to mask the candidate and compare.
     */
    private record CidrBlock(byte[] network, int prefixBits) {
        private static CidrBlock parse(String value) {
            String[] parts = value.trim().split("/", 2);
            InetAddress address = numericAddress(parts[0]);
            if (address == null) {
                throw new IllegalArgumentException("Invalid trusted proxy CIDR.");
            }
            // 32 bits for IPv4 and 128 for IPv6; a value without "/" becomes a single-host block.
            int maximum = address.getAddress().length * 8;
            int prefix;
            try {
                prefix = parts.length == 1 ? maximum : Integer.parseInt(parts[1]);
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException("Invalid trusted proxy CIDR prefix.", invalid);
            }
            if (prefix < 0 || prefix > maximum) {
                throw new IllegalArgumentException("Invalid trusted proxy CIDR prefix.");
            }
            byte[] network = address.getAddress().clone();
            mask(network, prefix);
            return new CidrBlock(network, prefix);
        }

        private boolean contains(InetAddress address) {
            byte[] candidate = address.getAddress().clone();
            // An IPv4 block never matches an IPv6 address, or the reverse, because the byte
            // lengths differ.
            if (candidate.length != network.length) {
                return false;
            }
            mask(candidate, prefixBits);
            return Arrays.equals(network, candidate);
        }

        private static void mask(byte[] address, int prefixBits) {
            for (int index = 0; index < address.length; index++) {
                int remaining = prefixBits - index * 8;
                int mask;
                if (remaining >= 8) {
                    mask = 0xFF;
                } else if (remaining <= 0) {
                    mask = 0;
                } else {
                    // Example for prefix 20 at byte index 2: remaining is 4, so the mask is (0xFF
                    // << 4) & 0xFF = 0xF0; bytes 0 and 1 stay whole and byte 3 is zeroed.
                    mask = (0xFF << (8 - remaining)) & 0xFF;
                }
                address[index] &= mask;
            }
        }
    }
}
