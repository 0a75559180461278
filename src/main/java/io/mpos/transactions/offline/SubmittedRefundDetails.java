/*
 * Read-only view of a submitted transaction's refunds: their list and overall status.
 */
package io.mpos.transactions.offline;

import io.mpos.transactions.RefundDetailsStatus;

import java.util.List;

public interface SubmittedRefundDetails {

    List<SubmittedRefundTransaction> getRefundTransactions();

    RefundDetailsStatus getStatus();

}
