package io.mpos.accessories.miura.messages.response;

/**
 * State of one key bit of the P2PE status byte, expressed as a P2peStatus value: a set bit means
 * the keys are loaded, a clear bit that they are still awaited.
 */
final class P2peBitStatus {
    /**
     * These are aliases, not new codes: each equals a P2peStatus value, so the two compare alike.
     */
    static final int NOT_SET = P2peStatus.AWAITING_KEYS;
    static final int SET = P2peStatus.READY;
    static final int ERROR = P2peStatus.ERROR;

    private P2peBitStatus() {
    }
}
