/*
 * Enumerates three constants naming why a transaction was aborted.
 */
package io.mpos.transactions;

public enum AbortReason {
    MERCHANT_ABORTED,
    ACCESSORY_ERROR,
    ACCESSORY_NOT_WHITELISTED
}
