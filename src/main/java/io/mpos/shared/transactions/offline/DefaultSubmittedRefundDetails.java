/*
 * Holds the refund status and the list of submitted refund transactions as read-only fields, with
 * equality, hashing and text output built from both.
 */
package io.mpos.shared.transactions.offline;

import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.offline.SubmittedRefundDetails;
import io.mpos.transactions.offline.SubmittedRefundTransaction;

import java.util.List;

public class DefaultSubmittedRefundDetails implements SubmittedRefundDetails {
    private final RefundDetailsStatus status;
    private final List<SubmittedRefundTransaction> refundTransactions;

    /**
     * Both values may be null. The list reference is kept as passed, not copied, so later changes
     * to it show through getRefundTransactions and equals.
     */
    public DefaultSubmittedRefundDetails(RefundDetailsStatus status, List<SubmittedRefundTransaction> refundTransactions) {
        this.status = status;
        this.refundTransactions = refundTransactions;
    }
    @Override
    public List<SubmittedRefundTransaction> getRefundTransactions() {
        return this.refundTransactions;
    }

    @Override
    public RefundDetailsStatus getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        return "DefaultSubmittedRefundDetails{" +
                "status=" + status +
                ", refundTransactions=" + refundTransactions +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultSubmittedRefundDetails that = (DefaultSubmittedRefundDetails) o;

        // Status is compared with ==, then the lists by their equals, where two null lists match.
        if (status != that.status) return false;
        return refundTransactions != null ? refundTransactions.equals(that.refundTransactions) : that.refundTransactions == null;

    }

    @Override
    public int hashCode() {
        // Null fields hash as 0. For example, a status hash of 5 with an empty list (hash 1) gives
        // 31*5+1 = 156.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (refundTransactions != null ? refundTransactions.hashCode() : 0);
        return result;
    }
}
