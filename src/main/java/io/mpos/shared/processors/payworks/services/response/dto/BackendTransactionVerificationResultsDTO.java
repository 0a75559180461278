/*
 * Carries the avsZipCode, avsStreet and cvv verification results of a transaction as a mutable
 * bean with equality, hashing and a string form over all three fields.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import io.mpos.transactions.TransactionVerificationResult;

public class BackendTransactionVerificationResultsDTO {

    private TransactionVerificationResult avsZipCode;
    private TransactionVerificationResult avsStreet;
    private TransactionVerificationResult cvv;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BackendTransactionVerificationResultsDTO)) return false;

        BackendTransactionVerificationResultsDTO that = (BackendTransactionVerificationResultsDTO) o;

        // Fields are compared by reference with != instead of equals, so two results are equal
        // only when each field holds the very same instance or both are null.
        if (avsZipCode != that.avsZipCode) return false;
        if (avsStreet != that.avsStreet) return false;
        return cvv == that.cvv;

    }

    public TransactionVerificationResult getAvsStreet() {
        return avsStreet;
    }

    public TransactionVerificationResult getAvsZipCode() {
        return avsZipCode;
    }

    public TransactionVerificationResult getCvv() {
        return cvv;
    }

    @Override
    public int hashCode() {
        // Calls hashCode on each non-null field; identical references always give identical
        // hashes, which keeps hashing consistent with the reference check in equals.
        int result = avsZipCode != null ? avsZipCode.hashCode() : 0;
        result = 31 * result + (avsStreet != null ? avsStreet.hashCode() : 0);
        result = 31 * result + (cvv != null ? cvv.hashCode() : 0);
        return result;
    }

    public void setAvsStreet(TransactionVerificationResult avsStreet) {
        this.avsStreet = avsStreet;
    }

    public void setAvsZipCode(TransactionVerificationResult avsZipCode) {
        this.avsZipCode = avsZipCode;
    }

    public void setCvv(TransactionVerificationResult cvv) {
        this.cvv = cvv;
    }

    @Override
    public String toString() {
        return "BackendTransactionVerificationResultsDTO{" +
                "avsZipCode=" + avsZipCode +
                ", avsStreet=" + avsStreet +
                ", cvv=" + cvv +
                '}';
    }
}
