package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

/**
 * Process for a running transaction.
 */
public interface TransactionProcess {

    /**
     * Indicates whether the transaction process can be aborted in this state.
     *
     * @return if the transaction can be aborted in this state or not
     */
    boolean canBeAborted();

    /**
     * Request aborting this transaction process and thereby releasing the resources attached to the transaction. This only works for
     * transaction processes supporting aborting the process. Use the method {@link #canBeAborted()} for getting the information wether
     * a transaction process can be aborted or not.
     *
     * @return if the transaction was successfully triggered to abort or not
     */
    boolean requestAbort();

    /**
     * Resumes a process that is waiting for a signature, passing the captured signature and
     * whether it was approved.
     */
    void continueWithCustomerSignature(byte[] signature, boolean approved);

    /**
     * Resumes a process with the signature taken on the paper receipt instead.
     */
    void continueWithCustomerSignatureOnReceipt();

    /**
     * Resumes a process that is waiting for application selection, using one of the offered
     * applications.
     */
    void continueWithSelectedApplication(ApplicationInformation applicationInformation);

    /**
     * These two methods answer a credit or debit prompt; call only one of them per prompt.
     */
    void continueCreditDebitSelectionWithCredit();
    void continueCreditDebitSelectionWithDebit();

    /**
     * Resumes after identity verification, passing whether the verification succeeded.
     */
    void continueWithCustomerIdentityVerified(boolean successful);

    /**
     * Returns the transaction process details
     * @return transaction process details
     */
    TransactionProcessDetails getDetails();

    /**
     * Returns the transaction
     * @return the transaction
     */
    Transaction getTransaction();

    /**
     * Returns the accessory which is processed along with the transaction.
     * @return the accessory which is processed along with the transaction.
     */
    Accessory getAccessory();

    /**
     * Sets the transaction process listener.
     *
     * @param transactionProcessListener transaction process listener receiving events for the transaction
     */
    void setTransactionProcessListener(TransactionProcessListener transactionProcessListener);

    /**
     * Detaches the listener, so no further events are delivered to it.
     */
    void removeTransactionProcessListener();
}
