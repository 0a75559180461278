/*
 * Lists the reasons a card read fell back to another method.
 */
package io.mpos.shared.paymentdetails;

public enum PaymentDetailsFallbackReason {
    UNKNOWN,
    CARD_ERROR,
    CARD_NO_MATCHING_APPLICATION
}
