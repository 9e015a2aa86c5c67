/*
 * Message kinds, each with the numeric id written as one byte in the packet header.
 */
package xyz.garririo.bedrocksimplevoice.common.network;

public enum NetworkMessageType {
    BACKEND_HELLO(1),
    HANDOFF_OFFER(2),
    DIAGNOSTIC_REQUEST(3),
    DIAGNOSTIC_RESPONSE(4),
    OPEN_VOICE_MENU(5),
    RECONNECT_HANDOFF_OFFER(6);

    private final int id;

    NetworkMessageType(int id) {
        this.id = id;
    }

    int id() {
        return id;
    }

    /**
     * Searches all values in turn; an id with no match throws unsupported_type.
     */
    static NetworkMessageType fromId(int id) {
        for (NetworkMessageType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new NetworkProtocolException("unsupported_type");
    }
}
