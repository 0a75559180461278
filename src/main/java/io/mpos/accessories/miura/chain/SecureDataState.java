package io.mpos.accessories.miura.chain;

/**
 * Steps of SecureDataOperation: clear the prompt, request each field, reset the prompt.
 */
final class SecureDataState {
    /**
     * Nothing in progress yet.
     */
    static final int IDLE = 0;
    static final int CLEARING_DISPLAY = 1;
    static final int REQUESTING_DATA = 2;
    static final int RESETTING_DISPLAY = 3;

    private SecureDataState() {
    }
}
