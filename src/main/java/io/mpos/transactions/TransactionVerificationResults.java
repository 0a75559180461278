package io.mpos.transactions;

/**
 * Groups three verification outcomes: street address match, zip code match and CVV check.
 */
public interface TransactionVerificationResults {
    TransactionVerificationResult getAvsStreetResult();

    TransactionVerificationResult getAvsZipCodeResult();

    TransactionVerificationResult getCvvResult();
}
