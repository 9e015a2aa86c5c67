/*
 * Encrypts and authenticates message payloads with AES-GCM, using a key derived from the shared
 * secret and the network id. The constructor builds a context string from a fixed prefix plus the
 * network id and takes NetworkIo.hmac of it with the secret as the AES key. It reuses the same
 * string as associated data, so a payload sealed for one network fails on another. Output is one
 * format byte, a 12-byte nonce, then ciphertext with a 16-byte tag.
 */
package xyz.garririo.bedrocksimplevoice.common.network;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class NetworkPayloadCipher {
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int MAX_CIPHERTEXT_BYTES = 8192;
    private static final byte FORMAT_VERSION = 1;

    private final SecretKeySpec key;
    private final byte[] associatedData;
    private final SecureRandom random;

    public NetworkPayloadCipher(byte[] secret, String networkId) {
        this(secret, networkId, new SecureRandom());
    }

    NetworkPayloadCipher(byte[] secret, String networkId, SecureRandom random) {
        if (secret == null || secret.length < NetworkProtocol.MIN_SECRET_BYTES) {
            throw new NetworkProtocolException("weak_secret");
        }
        if (networkId == null || !networkId.matches("[A-Za-z0-9._-]{1,64}")) {
            throw new NetworkProtocolException("invalid_network_id");
        }
        byte[] context = ("bsv-network-payload-v1:" + networkId).getBytes(StandardCharsets.UTF_8);
        this.key = new SecretKeySpec(NetworkIo.hmac(Arrays.copyOf(secret, secret.length), context), "AES");
        this.associatedData = context;
        this.random = random;
    }

    public byte[] encrypt(byte[] plaintext) {
        // The limit keeps output within MAX_PAYLOAD_BYTES: 8192 minus a 12-byte nonce, 1 format
        // byte and a 16-byte tag leaves at most 8163 bytes of plaintext.
        if (plaintext == null || plaintext.length > NetworkProtocol.MAX_PAYLOAD_BYTES - NONCE_BYTES - 1 - (TAG_BITS / 8)) {
            throw new NetworkProtocolException("payload_too_large");
        }
        // Each call gets a new random nonce, since GCM must never reuse a nonce under the same
        // key.
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(nonce);
        try {
            // A Cipher is created per call instead of being kept in a field, so calls share no
            // cipher state.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            cipher.updateAAD(associatedData);
            byte[] encrypted = cipher.doFinal(plaintext);
            byte[] result = new byte[1 + nonce.length + encrypted.length];
            result[0] = FORMAT_VERSION;
            System.arraycopy(nonce, 0, result, 1, nonce.length);
            System.arraycopy(encrypted, 0, result, 1 + nonce.length, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new NetworkProtocolException("payload_encryption_failed", e);
        }
    }

    public byte[] decrypt(byte[] payload) {
        // The 29-byte minimum is a format byte, nonce and tag around an empty plaintext.
        if (payload == null
                || payload.length < 1 + NONCE_BYTES + (TAG_BITS / 8)
                || payload.length > NetworkProtocol.MAX_PAYLOAD_BYTES
                || payload[0] != FORMAT_VERSION) {
            throw new NetworkProtocolException("invalid_encrypted_payload");
        }
        byte[] nonce = Arrays.copyOfRange(payload, 1, 1 + NONCE_BYTES);
        byte[] ciphertext = Arrays.copyOfRange(payload, 1 + NONCE_BYTES, payload.length);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            cipher.updateAAD(associatedData);
            return cipher.doFinal(ciphertext);
        } catch (AEADBadTagException tampered) {
            // A failed tag check, whether from altered bytes or a different key or network,
            // reports the same code as a malformed payload.
            throw new NetworkProtocolException("invalid_encrypted_payload", tampered);
        } catch (GeneralSecurityException e) {
            throw new NetworkProtocolException("payload_decryption_failed", e);
        }
    }
}
