/*
 * Codes telling RefundTransaction entries apart; UNKNOWN comes first among four constants.
 */
package io.mpos.transactions;

public enum RefundTransactionCode {
    UNKNOWN,

    REFUND_BEFORE_CLEARING,
    REFUND_AFTER_CLEARING,

    PARTIAL_CAPTURE
}
