/*
 * Answers refund questions about one wrapped transaction, checking its current type and refund
 * details on each call. Every check first requires a CHARGE type, so refund details are read only
 * for charges.
 */
package io.mpos.shared.transactions.helper;

import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.util.EnumSet;

public class TransactionInspector {
	private Transaction mTransaction;

	/**
	 * Null is rejected here, so the checks below can assume a transaction.
	 */
	public TransactionInspector(Transaction transaction) {
		if (transaction == null)
			throw new IllegalArgumentException("transaction cannot be null");

		this.mTransaction = transaction;
	}


	public boolean isRefundable() {
		if (mTransaction.getType() != TransactionType.CHARGE) {
			return false;
		}
		RefundDetailsStatus status = mTransaction.getRefundDetails().getStatus();
		// Refundable means either the full-only or the partial-and-full status; any other status,
		// including null, gives false.
		return status == RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL || status == RefundDetailsStatus.REFUNDABLE_FULL_ONLY;
	}

	public boolean isRefundableWithCard() {
		if (mTransaction.getType() != TransactionType.CHARGE) {
			return false;
		}
		EnumSet<RefundDetailsProcess> process = mTransaction.getRefundDetails().getProcess();
		return process.contains(RefundDetailsProcess.ANY_CARD) || process.contains(RefundDetailsProcess.SAME_CARD);
	}

	public boolean isRefundableWithoutCard() {
		return (mTransaction.getType() == TransactionType.CHARGE) && (mTransaction.getRefundDetails().getProcess().contains(RefundDetailsProcess.WITHOUT_CARD));
	}
}
