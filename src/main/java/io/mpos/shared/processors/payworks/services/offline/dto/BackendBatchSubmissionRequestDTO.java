/*
 * Request body for one batch: an identifier plus the list of offline transactions. The setters
 * store the given list itself.
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

import java.util.List;

/**
 * A batch of offline transactions submitted under one identifier.
 */
public class BackendBatchSubmissionRequestDTO {

    /**
     * Package-private fields with no checks; both stay null if no setter is called.
     */
    String identifier;
    List<BackendOfflineTransactionDTO> transactions;

    public String getIdentifier() {
        return identifier;
    }

    public List<BackendOfflineTransactionDTO> getTransactions() {
        return transactions;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setTransactions(List<BackendOfflineTransactionDTO> transactions) {
        this.transactions = transactions;
    }
}
