/*
 * Wraps a single BackendCreateAndExecuteTransactionDTO under a transaction property and delegates
 * equals and hashCode to it.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Because of the NON_NULL rule and the single field, an unset transaction makes Jackson write an
 * empty object, {}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendCreateAndExecuteTransactionPayloadDTO {

    private BackendCreateAndExecuteTransactionDTO transaction;

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BackendCreateAndExecuteTransactionPayloadDTO that = (BackendCreateAndExecuteTransactionPayloadDTO) o;

        return transaction != null ? transaction.equals(that.transaction) : that.transaction == null;
    }

    public BackendCreateAndExecuteTransactionDTO getTransaction() {
        return transaction;
    }

    /**
     * Equals the hash of the wrapped transaction, or 0 when it is null, so a wrapper and its
     * content hash alike.
     */
    @Override
    public int hashCode() {
        return transaction != null ? transaction.hashCode() : 0;
    }

    public void setTransaction(BackendCreateAndExecuteTransactionDTO transaction) {
        this.transaction = transaction;
    }

    @Override
    public String toString() {
        return "BackendExecuteTransactionPayloadV21DTO{" + "transaction=" + transaction + '}';
    }
}
