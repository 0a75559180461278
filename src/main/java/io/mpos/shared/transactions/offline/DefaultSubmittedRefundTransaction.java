/*
 * Pairs a submitted refund's identifier with its status details, the kind of element listed by
 * DefaultSubmittedRefundDetails. Equality, hashing and text output are built from both fields.
 */
package io.mpos.shared.transactions.offline;

import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.offline.SubmittedRefundTransaction;

public class DefaultSubmittedRefundTransaction implements SubmittedRefundTransaction {

    private final String identifier;
    private final TransactionStatusDetails statusDetails;

    public DefaultSubmittedRefundTransaction(String identifier, TransactionStatusDetails statusDetails) {
        this.identifier = identifier;
        this.statusDetails = statusDetails;
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public TransactionStatusDetails getStatusDetails() {
        return this.statusDetails;
    }

    @Override
    public String toString() {
        return "DefaultSubmittedRefundTransaction{" +
                "identifier='" + identifier + '\'' +
                ", statusDetails=" + statusDetails +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultSubmittedRefundTransaction that = (DefaultSubmittedRefundTransaction) o;

        // Each field is compared null-safely: two null identifiers match, but one null does not.
        // Status details are compared the same way next.
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) return false;
        return statusDetails != null ? statusDetails.equals(that.statusDetails) : that.statusDetails == null;

    }

    @Override
    public int hashCode() {
        // Combines both fields as 31*h(identifier)+h(statusDetails), with null as 0. For example,
        // a null identifier with a status details hash of 4 gives 4.
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (statusDetails != null ? statusDetails.hashCode() : 0);
        return result;
    }
}
