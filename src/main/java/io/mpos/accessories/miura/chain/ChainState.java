package io.mpos.accessories.miura.chain;

/**
 * Whether a handler runs normally or waits for the reply to an abort it has sent.
 */
public enum ChainState {
    /**
     * Default: the handler is not waiting on an abort.
     */
    NORMAL,
    AWAITING_TRANSACTION_ABORT
}
