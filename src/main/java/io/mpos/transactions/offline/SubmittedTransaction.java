/*
 * Read-only view of a submitted transaction: identifier, status details and its refund details.
 */
package io.mpos.transactions.offline;

import io.mpos.transactions.TransactionStatusDetails;

public interface SubmittedTransaction {

    String getIdentifier();

    TransactionStatusDetails getStatusDetails();

    SubmittedRefundDetails getRefundDetails();

}
