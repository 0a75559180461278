package io.mpos.transactions;

/**
 * Whether the transaction was processed online right away or scheduled offline.
 */
public enum TransactionMode {
    /**
     * The transaction was processed in online mode immediately
     */
    ONLINE,

    /**
     * The transaction was offline-scheduled
     */
    OFFLINE,
}
