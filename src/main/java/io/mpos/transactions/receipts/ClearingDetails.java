/*
 * Read-only view of a transaction's clearing result: identifiers, authorization code, status text,
 * completion time, institute, merchant and terminal ids.
 */
package io.mpos.transactions.receipts;

import java.util.Date;

public interface ClearingDetails {
    String getTransactionIdentifier();

    String getOriginalTransactionIdentifier();

    String getAuthorizationCode();

    String getStatusText();

    Date getCompleted();

    String getInstitute();

    String getMerchantId();

    String getTerminalId();
}
