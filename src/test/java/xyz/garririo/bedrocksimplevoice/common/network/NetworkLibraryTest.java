package xyz.garririo.bedrocksimplevoice.common.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class NetworkLibraryTest {
    private static final byte[] SECRET = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final Instant NOW = Instant.parse("2026-12-16T12:00:00Z");

    private static String code(Runnable action) {
        return assertThrows(NetworkProtocolException.class, action::run).getMessage();
    }

    @Test
    void messageCodecRoundTripsAndRefusesReplaySkewTamperingAndOtherNetworks() {
        NetworkReplayCache replay = new NetworkReplayCache(100);
        NetworkMessageCodec codec = new NetworkMessageCodec(SECRET, "net-a", Duration.ofSeconds(30), replay);
        UUID player = UUID.randomUUID();
        byte[] packet = codec.encode(NetworkMessageType.HANDOFF_OFFER, "lobby", "survival", player,
                new byte[] {1, 2, 3}, NOW);

        NetworkEnvelope envelope = codec.decode(packet, NOW.plusSeconds(1));
        assertEquals(NetworkMessageType.HANDOFF_OFFER, envelope.type());
        assertEquals("lobby", envelope.sourceId());
        assertEquals("survival", envelope.targetId());
        assertEquals(player, envelope.playerId());
        assertArrayEquals(new byte[] {1, 2, 3}, envelope.payload());

        assertEquals("replayed_nonce", code(() -> codec.decode(packet, NOW.plusSeconds(1))));
        byte[] ahead = codec.encode(NetworkMessageType.BACKEND_HELLO, "lobby", "survival", null, null, NOW.plusSeconds(20));
        codec.decode(ahead, NOW);
        assertEquals("replayed_nonce", code(() -> codec.decode(ahead, NOW.plusSeconds(31))));
        byte[] late = codec.encode(NetworkMessageType.BACKEND_HELLO, "lobby", "survival", null, null, NOW);
        assertEquals("expired_timestamp", code(() -> codec.decode(late, NOW.plusSeconds(31))));
        byte[] tampered = codec.encode(NetworkMessageType.BACKEND_HELLO, "lobby", "survival", null, null, NOW);
        tampered[10] ^= 1;
        assertEquals("invalid_signature", code(() -> codec.decode(tampered, NOW)));
        NetworkMessageCodec other = new NetworkMessageCodec(SECRET, "net-b", Duration.ofSeconds(30), replay);
        byte[] foreign = other.encode(NetworkMessageType.BACKEND_HELLO, "lobby", "survival", null, null, NOW);
        assertEquals("wrong_network", code(() -> codec.decode(foreign, NOW)));
        assertEquals("invalid_identifier", code(() -> codec.encode(NetworkMessageType.BACKEND_HELLO,
                "bad id", "survival", null, null, NOW)));
    }

    @Test
    void payloadCipherRoundTripsAndRejectsTamperingAndOtherNetworks() {
        NetworkPayloadCipher cipher = new NetworkPayloadCipher(SECRET, "net-a");
        byte[] sealed = cipher.encrypt("hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello", new String(cipher.decrypt(sealed), StandardCharsets.UTF_8));
        assertFalse(Arrays.equals(sealed, cipher.encrypt("hello".getBytes(StandardCharsets.UTF_8))));

        byte[] tampered = sealed.clone();
        tampered[tampered.length - 1] ^= 1;
        assertEquals("invalid_encrypted_payload", code(() -> cipher.decrypt(tampered)));
        assertEquals("invalid_encrypted_payload", code(() -> new NetworkPayloadCipher(SECRET, "net-b").decrypt(sealed)));
        assertEquals("weak_secret", code(() -> new NetworkPayloadCipher(new byte[8], "net-a")));
    }

    @Test
    void handoffTokensVerifyAndReportEachFailure() {
        HandoffTokenCodec codec = new HandoffTokenCodec(SECRET);
        UUID player = UUID.randomUUID();
        String token = codec.issue("net-a", "lobby", "survival", "relay-1", player, "Phone\u0007", NOW,
                Duration.ofSeconds(10));

        HandoffTokenValidation valid = codec.verify(token, "net-a", "survival", NOW.plusSeconds(1));
        assertEquals(HandoffTokenValidation.Status.VALID, valid.status());
        assertEquals(player, valid.claims().playerId());
        assertEquals("Phone", valid.claims().deviceName());
        assertEquals("relay-1", valid.claims().targetRelayServerId());

        assertEquals(HandoffTokenValidation.Status.WRONG_NETWORK, codec.verify(token, "net-b", "survival", NOW).status());
        assertEquals(HandoffTokenValidation.Status.WRONG_BACKEND, codec.verify(token, "net-a", "lobby", NOW).status());
        assertEquals(HandoffTokenValidation.Status.EXPIRED, codec.verify(token, "net-a", "survival", NOW.plusSeconds(10)).status());
        char last = token.charAt(token.length() - 1);
        String tampered = token.substring(0, token.length() - 1) + (last == 'A' ? 'Q' : 'A');
        assertEquals(HandoffTokenValidation.Status.INVALID, codec.verify(tampered, "net-a", "survival", NOW).status());
        assertEquals("invalid_handoff_lifetime", code(() -> codec.issue("net-a", "lobby", "survival", "relay-1",
                player, "Phone", NOW, Duration.ofSeconds(31))));
    }

    @Test
    void payloadsRoundTripAndRejectTrailingBytesAndOverlongFields() {
        BackendHello hello = new BackendHello("relay-1", "https://voice.example", "1.2.3", true);
        assertEquals(hello, BackendHello.decode(hello.encode()));
        HandoffOffer offer = new HandoffOffer("survival", "relay-2", "https://voice.example", "token",
                Instant.ofEpochMilli(NOW.toEpochMilli()));
        assertEquals(offer, HandoffOffer.decode(offer.encode()));

        byte[] trailing = Arrays.copyOf(hello.encode(), hello.encode().length + 1);
        assertEquals("trailing_payload", code(() -> BackendHello.decode(trailing)));
        byte[] truncated = Arrays.copyOf(offer.encode(), 10);
        assertEquals("malformed_payload", code(() -> HandoffOffer.decode(truncated)));
        assertEquals("string_too_long", code(() -> new BackendHello("x".repeat(65), "", "", false).encode()));
        byte[] wrongVersion = hello.encode();
        wrongVersion[0] = 9;
        assertEquals("unsupported_payload_version", code(() -> BackendHello.decode(wrongVersion)));
    }

    @Test
    void replayCacheEvictsExpiredNoncesAndRefusesWhenFullOfLiveOnes() {
        NetworkReplayCache cache = new NetworkReplayCache(2);
        assertTrue(cache.claim(new byte[] {1}, NOW.plusSeconds(10), NOW));
        assertFalse(cache.claim(new byte[] {1}, NOW.plusSeconds(10), NOW.plusSeconds(10)));
        assertTrue(cache.claim(new byte[] {2}, NOW.plusSeconds(20), NOW));
        assertFalse(cache.claim(new byte[] {3}, NOW.plusSeconds(20), NOW.plusSeconds(5)));
        assertTrue(cache.claim(new byte[] {3}, NOW.plusSeconds(30), NOW.plusSeconds(11)));
        assertTrue(cache.claim(new byte[] {1}, NOW.plusSeconds(40), NOW.plusSeconds(21)));
    }

    @Test
    void topicsAreKeyedStableAndValidRelayTopics() {
        String topic = NetworkTopic.derive(SECRET, "net-a");
        assertTrue(topic.matches("[A-Za-z0-9_-]{43}"));
        assertEquals(topic, NetworkTopic.derive(SECRET, "net-a"));
        assertFalse(topic.equals(NetworkTopic.derive(SECRET, "net-b")));
        assertFalse(topic.equals(NetworkTopic.derive(new byte[32], "net-a")));
        assertThrows(IllegalArgumentException.class, () -> RelayHandshakeAuth.decodeSecret("c2hvcnQ"));
    }
}
