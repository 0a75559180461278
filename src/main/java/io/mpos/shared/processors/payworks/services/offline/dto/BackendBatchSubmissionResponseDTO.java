/*
 * Response to a batch submission: a status string and a nested Data object holding the
 * per-transaction results.
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

import java.util.List;

/**
 * Answer to a batch submission: the backend state of every submitted transaction.
 */
public class BackendBatchSubmissionResponseDTO {

    String status;
    Data data;

    public Data getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Wraps the transaction list one level below the status, so callers read
     * getData().getTransactions(). Either level may be null when it was never set.
     */
    public static class Data {

        List<BackendSubmittedTransactionDTO> transactions;

        public List<BackendSubmittedTransactionDTO> getTransactions() {
            return transactions;
        }

        public void setTransactions(List<BackendSubmittedTransactionDTO> transactions) {
            this.transactions = transactions;
        }
    }
}
