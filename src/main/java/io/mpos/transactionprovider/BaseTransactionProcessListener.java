/*
 * Abstract adapter for transaction process listeners. It gives empty bodies to the prompt
 * callbacks and to onRegistered, so subclasses must write only onStatusChanged and onCompleted.
 * Because it implements both listener interfaces, one subclass can be passed where either is
 * expected.
 */
package io.mpos.transactionprovider;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

import java.util.List;

public abstract class BaseTransactionProcessListener implements BasicTransactionProcessWithRegistrationListener, TransactionProcessWithRegistrationListener {

    /**
     * These empty defaults call no continue method on the TransactionProcess. A subclass whose
     * flow reaches a prompt must override it and answer through the matching continue method.
     */
    @Override
    public void onCustomerVerificationRequired(TransactionProcess transactionProcess, Transaction transaction) {
        
    }

    @Override
    public void onCustomerSignatureRequired(TransactionProcess transactionProcess, Transaction transaction) {
        
    }

    @Override
    public void onApplicationSelectionRequired(TransactionProcess transactionProcess, Transaction transaction, List<ApplicationInformation> list) {
        
    }

    public void onCreditDebitSelectionRequired(TransactionProcess transactionProcess, Transaction transaction) {
        
    }

    @Override
    public abstract void onCompleted(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails transactionProcessDetails);

    @Override
    public abstract void onStatusChanged(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails transactionProcessDetails);

    @Override
    public void onRegistered(TransactionProcess transactionProcess, Transaction transaction) {

    }
}
