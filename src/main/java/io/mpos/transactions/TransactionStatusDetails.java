package io.mpos.transactions;

/**
 * Exposes a status code plus user-facing and developer-facing descriptions.
 */
public interface TransactionStatusDetails {
    TransactionStatusDetailsCodes getCode();

    String getDescription();

    String getDeveloperDescription();
}
