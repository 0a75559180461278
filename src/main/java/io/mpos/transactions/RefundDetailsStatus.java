/*
 * Refundability states returned by RefundDetails.getStatus, with UNKNOWN as the first constant.
 */
package io.mpos.transactions;

public enum RefundDetailsStatus {
    UNKNOWN,

    NON_REFUNDABLE,
    REFUNDABLE_PARTIAL_AND_FULL,
    REFUNDABLE_FULL_ONLY,
    REFUNDED
}
