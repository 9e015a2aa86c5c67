/*
 * Wire constants shared by the codecs; both ends must agree on every value.
 */
package xyz.garririo.bedrocksimplevoice.common.network;

public final class NetworkProtocol {
    public static final int MESSAGE_MAGIC = 0x4253564E;
    public static final int HANDOFF_MAGIC = 0x42535648;
    public static final int VERSION = 1;
    public static final int SIGNATURE_BYTES = 32;
    public static final int NONCE_BYTES = 16;
    public static final int MAX_MESSAGE_BYTES = 16 * 1024;
    /**
     * This is half of MAX_MESSAGE_BYTES, leaving room for the header, ids and signature around a
     * full payload.
     */
    public static final int MAX_PAYLOAD_BYTES = 8 * 1024;
    public static final int MAX_HANDOFF_TOKEN_CHARS = 4_096;
    public static final int MIN_SECRET_BYTES = 32;

    private NetworkProtocol() {
    }
}
