/*
 * Exposes refund data: allowed refund processes as a set, the refund transactions made, and
 * refundability status.
 */
package io.mpos.transactions;

import java.util.EnumSet;
import java.util.List;

public interface RefundDetails {
    EnumSet<RefundDetailsProcess> getProcess();

    List<RefundTransaction> getRefundTransactions();

    RefundDetailsStatus getStatus();
}
