package io.mpos.transactions;

/**
 * Tip-adjust states; DefaultTransactionDetails merges a status in only while UNKNOWN.
 */
public enum TipAdjustStatus {
    UNKNOWN,
    ADJUSTABLE,
    NOT_ADJUSTABLE,
    ADJUSTED,
}
