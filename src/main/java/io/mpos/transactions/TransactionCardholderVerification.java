package io.mpos.transactions;

/**
 * Cardholder verification methods, including a combined PIN_AND_SIGNATURE and an UNKNOWN fallback.
 */
public enum TransactionCardholderVerification {
    UNKNOWN,

    NONE,
    CARD_SECURITY_CODE,
    SIGNATURE,
    PIN,
    PIN_AND_SIGNATURE
}
