/*
 * Describes one submitted transaction by its identifier, status details and refund details, held
 * in final fields. Equality and hashing cover all three fields, so two instances match only if
 * their nested refund details also match through that type's own equals.
 */
package io.mpos.shared.transactions.offline;

import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.offline.SubmittedRefundDetails;
import io.mpos.transactions.offline.SubmittedTransaction;

public class DefaultSubmittedTransaction implements SubmittedTransaction {
    private final String identifier;
    private final TransactionStatusDetails statusDetails;
    private final SubmittedRefundDetails refundDetails;

    /**
     * Fields are stored as given with no null checks, so any getter may return null.
     */
    public DefaultSubmittedTransaction(String identifier, TransactionStatusDetails statusDetails, SubmittedRefundDetails refundDetails) {
        this.identifier = identifier;
        this.statusDetails = statusDetails;
        this.refundDetails = refundDetails;
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public SubmittedRefundDetails getRefundDetails() {
        return this.refundDetails;
    }

    @Override
    public TransactionStatusDetails getStatusDetails() {
        return this.statusDetails;
    }

    @Override
    public String toString() {
        return "DefaultSubmittedTransaction{" +
                "identifier='" + identifier + '\'' +
                ", statusDetails=" + statusDetails +
                ", refundDetails=" + refundDetails +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultSubmittedTransaction that = (DefaultSubmittedTransaction) o;

        // Fields are compared in declaration order, and the first mismatch returns false; null
        // matches only null.
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) return false;
        if (statusDetails != null ? !statusDetails.equals(that.statusDetails) : that.statusDetails != null)
            return false;
        return refundDetails != null ? refundDetails.equals(that.refundDetails) : that.refundDetails == null;

    }

    @Override
    public int hashCode() {
        // Folds in each field with factor 31, with null as 0. For example, hashes 1, 2 and 3 give
        // (1*31+2)*31+3 = 1026.
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (statusDetails != null ? statusDetails.hashCode() : 0);
        result = 31 * result + (refundDetails != null ? refundDetails.hashCode() : 0);
        return result;
    }
}
