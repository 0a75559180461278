package io.mpos.transactionprovider;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * The listener of a {@link TransactionProcess} provides call backs about the completion of a {@link TransactionProcess} and optional payment accessory and other state
 * changes
 * Within the
 * {BasicTransactionProcessListener.onInitializeCompleted} callback the merchant can decide whether to proceed
 * with the process or not. If an error occurred while initializing the transaction an error is provided as well in order to e.g. to show a user friendly error message.
 * The {BasicTransactionProcessListener.onTransactionUpdated} is called at least once, as soon as the
 * transaction has been initialized with a server side transaction identifier and state {@link Transaction.State#CREATED}.
 * Intermediate state changes
 * of the {@link Transaction} are provided through the {BasicTransactionProcessListener.onStateChanged}
 * callback and the
 * {@link TransactionProcessDetailsStateDetails} enumeration.
 * In case of a payment accessory being connected during transaction processing, the payment accessory calls back regarding its state changes in
 * {BasicTransactionProcessListener.onPaymentAccessoryStateChanged} as well.
 * On completion of a {@link TransactionProcess} the listener must return a non-
 * <code>null</code> {@link MposError} as a parameter to the {BasicTransactionProcessListener.onTransactionCompleted} callback in case of a
 * <code>null</code> {@link Transaction} as a parameter.
 */
public interface TransactionProcessListener extends BasicTransactionProcessListener {

    /**
     * The callback that gets invoked in case an application has to be selected in the payment device.
     *
     * @param process       the process instance
     * @param transaction   the transaction being processed
     * @param options       the list of options that can be selected by the consumer
     */
    void onApplicationSelectionRequired(TransactionProcess process, Transaction transaction, List<ApplicationInformation> options);

    /**
     * The callback that gets invoked in case the customer's signature is required for the transaction.
     *
     * @param process       the process instance
     * @param transaction   the transaction being processed
     */
    void onCustomerSignatureRequired(TransactionProcess process, Transaction transaction);

    /**
     * Upon executing a transaction where customer verification (signature or pin) is required, an optional callback for entering customer specific details, such as the postal code, is provided.
     * The parameters for this operation will be provided via {TransactionProcess#provideCustomerVerificationResult(CustomerVerificationResult)} call on the process.
     *
     * @param process       the process instance
     * @param transaction   the transaction being processed
     */
    void onCustomerVerificationRequired(TransactionProcess process, Transaction transaction);

}
