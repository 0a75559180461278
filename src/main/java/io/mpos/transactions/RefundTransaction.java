/*
 * Exposes one refund entry within RefundDetails: amount, code, creation time, currency,
 * identifier, status, status details and type.
 */
package io.mpos.transactions;

import java.math.BigDecimal;

public interface RefundTransaction {
    BigDecimal getAmount();

    RefundTransactionCode getCode();

    long getCreatedTimestamp();

    Currency getCurrency();

    String getIdentifier();

    TransactionStatus getStatus();

    TransactionStatusDetails getStatusDetails();

    TransactionType getType();
}
