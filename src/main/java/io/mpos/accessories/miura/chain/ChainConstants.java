package io.mpos.accessories.miura.chain;

/**
 * Values of AbstractChainHandler.step: the outcome a transaction handler records before it aborts,
 * read again in handleAbort.
 */
final class ChainConstants {
    /**
     * No outcome recorded yet.
     */
    static final int FIRST_STEP = 0;
    static final int OK = 1;
    static final int CANCELED = 2;
    static final int EMV_ERROR = 3;
    static final int ACCESSORY_ERROR = 4;
    static final int RESTART = 5;
    static final int TIMED_OUT = 6;
    static final int FALLBACK = 7;
    static final int FAILED = 8;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private ChainConstants() {
    }
}
