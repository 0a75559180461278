/*
 * Pairs a transaction with a reason string as one payload, leaving null fields out of the JSON
 * that Jackson writes; equality and hashing cover both fields.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendVoidFinalizeTransactionPayloadDTO {

    BackendTransactionDTO transaction;
    String reason;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendVoidFinalizeTransactionPayloadDTO that = (BackendVoidFinalizeTransactionPayloadDTO) o;

        // equals checks reason before transaction while hashCode folds transaction first; the
        // order differs, but both use the same two fields, so equal objects still hash alike.
        if (reason != null ? !reason.equals(that.reason) : that.reason != null) return false;
        return !(transaction != null ? !transaction.equals(that.transaction) : that.transaction != null);

    }

    public String getReason() {
        return reason;
    }

    public BackendTransactionDTO getTransaction() {
        return transaction;
    }

    @Override
    public int hashCode() {
        // Example: transaction and reason both null give 0; transaction null with reason set gives
        // just the reason's hash, since 31·0 adds nothing.
        int result = transaction != null ? transaction.hashCode() : 0;
        result = 31 * result + (reason != null ? reason.hashCode() : 0);
        return result;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setTransaction(BackendTransactionDTO transaction) {
        this.transaction = transaction;
    }

    @Override
    public String toString() {
        return "BackendVoidFinalizeTransactionPayloadDTO{" +
                "transaction=" + transaction +
                ", reason='" + reason + '\'' +
                '}';
    }
}
