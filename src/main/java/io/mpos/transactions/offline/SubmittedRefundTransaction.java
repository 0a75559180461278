/*
 * Read-only view of one submitted refund: identifier and status details.
 */
package io.mpos.transactions.offline;

import io.mpos.transactions.TransactionStatusDetails;

public interface SubmittedRefundTransaction {

    String getIdentifier();

    TransactionStatusDetails getStatusDetails();

}
