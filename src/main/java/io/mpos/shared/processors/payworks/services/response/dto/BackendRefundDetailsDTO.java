/*
 * Holds the refund state of a transaction: a status string, a list of process names and the list
 * of refunds made. All three are set and read as given.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

/**
 * Refund state of a transaction: overall status, possible refund processes and the refunds made.
 */
public class BackendRefundDetailsDTO {

    String status;
    /**
     * A list of strings, so several process names can be held at once. Null and an empty list
     * remain distinct values.
     */
    List<String> process;
    List<BackendRefundTransactionDTO> refundTransactions;

    public List<String> getProcess() {
        return process;
    }

    public List<BackendRefundTransactionDTO> getRefundTransactions() {
        return refundTransactions;
    }

    public String getStatus() {
        return status;
    }

    public void setProcess(List<String> process) {
        this.process = process;
    }

    public void setRefundTransactions(List<BackendRefundTransactionDTO> refundTransactions) {
        this.refundTransactions = refundTransactions;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
