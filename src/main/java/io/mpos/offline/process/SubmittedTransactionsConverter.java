/*
 * Turns stored transactions into submitted-transaction results that all carry the status
 * ERROR_TRANSACTION_PENDING_MANUAL_REVIEW, with the enum name as both description and developer
 * description. toSubmittedTransactions maps each transaction in list order. Refund details are
 * attached to a result only when the transaction's refund status is REFUNDED; each of its refund
 * transactions is then mapped to a submitted refund with the same pending-review status.
 */
package io.mpos.offline.process;

import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundTransaction;
import io.mpos.shared.transactions.offline.DefaultSubmittedTransaction;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.offline.SubmittedRefundDetails;
import io.mpos.transactions.offline.SubmittedRefundTransaction;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.ArrayList;
import java.util.List;

public class SubmittedTransactionsConverter {
    private final List<Transaction> transactions;
    
    public SubmittedTransactionsConverter(List<Transaction> transactions) {
        this.transactions = transactions;
    }
    
    /**
     * A submitted refund keeps only the refund's identifier, and its status is fixed to pending
     * manual review whatever the refund's own state.
     */
    private SubmittedRefundTransaction toSubmittedRefundTransaction(RefundTransaction transaction) {
        DefaultTransactionStatusDetails transactionStatusDetails = new DefaultTransactionStatusDetails();
        transactionStatusDetails.setCode(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW);
        transactionStatusDetails.setDescription(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW.name());
        transactionStatusDetails.setDeveloperDescription(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW.name());
        return new DefaultSubmittedRefundTransaction(transaction.getIdentifier(), transactionStatusDetails);
    }

    private SubmittedTransaction toSubmittedTransaction(Transaction transaction) {
        DefaultTransactionStatusDetails transactionStatusDetails = new DefaultTransactionStatusDetails();
        transactionStatusDetails.setCode(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW);
        transactionStatusDetails.setDescription(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW.name());
        transactionStatusDetails.setDeveloperDescription(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW.name());
        SubmittedRefundDetails submittedRefundDetails = buildSubmittedRefundDetails(transaction);
        return new DefaultSubmittedTransaction(transaction.getIdentifier(), transactionStatusDetails, submittedRefundDetails);
    }

    /**
     * A null refund list maps to null and an empty list maps to an empty list; otherwise each
     * refund is converted in order.
     */
    private List<SubmittedRefundTransaction> toSubmittedRefundTransactions(List<RefundTransaction> refundTransactions) {
        if (refundTransactions == null) {
            return null;
        } else {
            List<SubmittedRefundTransaction> submittedRefundTransactions = new ArrayList<>();
            for (RefundTransaction refundTransaction : refundTransactions) {
                submittedRefundTransactions.add(toSubmittedRefundTransaction(refundTransaction));
            }
            return submittedRefundTransactions;
        }
    }

    /**
     * Returns null unless refund details exist and report REFUNDED. For example, a REFUNDED
     * transaction with two refund transactions gets details holding REFUNDED and two
     * pending-review submitted refunds. Any other status, or no refund details at all, gives null.
     */
    private SubmittedRefundDetails buildSubmittedRefundDetails(Transaction transaction) {
        SubmittedRefundDetails submittedRefundDetails = null;

        if (transaction.getRefundDetails() != null && transaction.getRefundDetails().getStatus() == RefundDetailsStatus.REFUNDED) {
            RefundDetailsStatus refundDetailsStatus = transaction.getRefundDetails().getStatus();
            List<SubmittedRefundTransaction> submittedRefundTransactions = toSubmittedRefundTransactions(transaction.getRefundDetails().getRefundTransactions());
            submittedRefundDetails = new DefaultSubmittedRefundDetails(refundDetailsStatus, submittedRefundTransactions);
        }

        return submittedRefundDetails;
    }
    
    /**
     * Builds a new list with one entry per input transaction, in the same order; an empty input
     * gives an empty list.
     */
    public List<SubmittedTransaction> toSubmittedTransactions() {
        List<SubmittedTransaction> result = new ArrayList<>();
        for(Transaction transaction : this.transactions) {
            result.add(toSubmittedTransaction(transaction));  
        }
        
        return result;
    }
    
}
