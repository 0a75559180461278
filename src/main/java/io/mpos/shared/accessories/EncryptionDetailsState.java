package io.mpos.shared.accessories;

/**
 * State of one encryption facility (SRED, PIN or generic) of an accessory.
 */
public enum EncryptionDetailsState {
    /**
     * The starting value of every state held by EncryptionDetails.
     */
    UNKNOWN,
    NOT_AVAILABLE,
    NOT_INITIALIZED,
    AWAITING_KEYS,
    ERROR,
    READY
}
