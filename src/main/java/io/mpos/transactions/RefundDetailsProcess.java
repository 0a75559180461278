/*
 * Ways a refund can be processed; RefundDetails returns several as an EnumSet.
 */
package io.mpos.transactions;

public enum RefundDetailsProcess {
    UNKNOWN,

    ANY_CARD,
    WITHOUT_CARD,
    SAME_CARD
}
