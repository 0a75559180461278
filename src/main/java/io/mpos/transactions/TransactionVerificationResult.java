package io.mpos.transactions;

/**
 * Outcome of one verification check; UNKNOWN comes before PASSED, NOT_PASSED and NOT_CHECKED.
 */
public enum TransactionVerificationResult {
    UNKNOWN,
    
    PASSED,
    NOT_PASSED,
    NOT_CHECKED
}
