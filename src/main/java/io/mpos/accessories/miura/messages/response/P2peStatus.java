package io.mpos.accessories.miura.messages.response;

/**
 * Encryption states of one P2PE key slot, as read from the status response.
 */
public final class P2peStatus {
    /**
     * UNKNOWN is 0, so a zero-initialised int field reads as unknown.
     */
    public static final int UNKNOWN = 0;
    public static final int NOT_INITIALIZED = 1;
    public static final int AWAITING_KEYS = 2;
    public static final int ERROR = 3;
    public static final int READY = 4;

    private P2peStatus() {
    }
}
