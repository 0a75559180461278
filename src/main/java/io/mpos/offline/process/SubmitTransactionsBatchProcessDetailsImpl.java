/*
 * Holds the outcome of a batch submission, that is, the submitted transactions and an optional
 * error, and sorts the transactions by status code on demand. Each code falls into exactly one
 * group: APPROVED and PENDING_WAITING_FOR_EXECUTION count as successful,
 * ERROR_TRANSACTION_PENDING_MANUAL_REVIEW as pending review, and every other code as failed.
 */
package io.mpos.offline.process;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.ArrayList;
import java.util.List;

public class SubmitTransactionsBatchProcessDetailsImpl implements SubmitTransactionsBatchProcessDetails {
    private final List<SubmittedTransaction> transactions;
    private final MposError error;
    
    public SubmitTransactionsBatchProcessDetailsImpl(List<SubmittedTransaction> transactions, MposError error) {
        this.transactions = transactions;
        this.error = error;
    }
    
    private boolean isSuccessfulCode(TransactionStatusDetailsCodes c) {
        switch(c) {
            case APPROVED:
            case PENDING_WAITING_FOR_EXECUTION:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * This stays in step with isSuccessfulCode and the manual-review getter, so the three lists
     * never overlap. For example, a batch with codes APPROVED,
     * ERROR_TRANSACTION_PENDING_MANUAL_REVIEW and any third code yields one transaction in each
     * list.
     */
    private boolean isFailedCode(TransactionStatusDetailsCodes c) {
        switch(c) {
            case APPROVED:
            case PENDING_WAITING_FOR_EXECUTION:
            case ERROR_TRANSACTION_PENDING_MANUAL_REVIEW:
                return false;
            default:
                return true;
        }
    }
    
    @Override
    public List<SubmittedTransaction> getAllTransactions() {
        // Returns the stored list itself, while the filtered getters below build a new list on
        // every call.
        return this.transactions;
    }

    @Override
    public MposError getError() {
        return this.error;
    }

    @Override
    public List<SubmittedTransaction> getFailedTransactions() {
        List<SubmittedTransaction> result = new ArrayList<>();
        for(SubmittedTransaction transaction : this.transactions) {
            if(this.isFailedCode(transaction.getStatusDetails().getCode())){
                result.add(transaction);
            } 
        }
        return result;
    }

    @Override
    public List<SubmittedTransaction> getSuccessfulTransactions() {
        List<SubmittedTransaction> result = new ArrayList<>();
        for(SubmittedTransaction transaction : this.transactions) {
            if(this.isSuccessfulCode(transaction.getStatusDetails().getCode())) {
                result.add(transaction);
            }
        }
        return result;
    }

    @Override
    public List<SubmittedTransaction> getTransactionsPendingManualReview() {
        List<SubmittedTransaction> result = new ArrayList<>();
        for(SubmittedTransaction transaction : this.transactions) {
            // The code is compared directly rather than through a helper, since this is the one
            // code that is neither success nor failure.
            if(transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW) {
                result.add(transaction);
            }
        }
        return result;
    }
}
