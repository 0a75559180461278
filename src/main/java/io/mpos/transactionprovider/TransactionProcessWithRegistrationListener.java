package io.mpos.transactionprovider;

/**
 * The asynchronous and non-blocking listener of a {@link TransactionProcess} provides call backs about the completion of a {@link TransactionProcess} and optional payment
 * accessory and other state changes as well as the process of registering the financial account of the merchant. Within the
 * {RegisteringAccountProcessListener#onRegisterAccountCompleted} callback the merchant can decide whether to proceed with the process or not,
 * based on the provided details. If an error occurred while registering the merchant's financial account an error code is provided as well in
 * order to e.g. to show a user friendly error message. The {RegisteringAccountProcessListener#onRegisterAccountStateChanged} callback
 * provides additional details in case of state changes within the process.
 * The {BasicTransactionProcessListener#onInitializeCompleted} callback provides detailed information about the registration of the transaction. Within this callback
 * the merchant can decide whether to proceed with the process or not, based on the provided details. If an error occurred while initializing
 * the transaction an error is provided as well in order to e.g. to show a user friendly error message.
 * The {BasicTransactionProcessListener#onTransactionUpdated} is called at least once, as soon as the
 * transaction has been initialized with a server side transaction identifier and state {@link Transaction.State#CREATED}.
 * Intermediate state changes
 * of the {@link Transaction} are provided through the {BasicTransactionProcessListener#onStateChanged}
 * callback and the
 * {@link TransactionProcessDetailsStateDetails} enumeration.
 * In case of a payment accessory being connected during transaction processing, the payment accessory calls back regarding its state changes in
 * {BasicTransactionProcessListener#onPaymentAccessoryStateChanged} as well.
 * On completion of a {@link TransactionProcess} the listener must return a non-
 * <code>null</code> {@link MposError} as a parameter to the {BasicTransactionProcessListener#onTransactionCompleted} callback in case of a
 * <code>null</code> {@link Transaction} as a parameter.
 */
public interface TransactionProcessWithRegistrationListener extends RegisteringTransactionProcessListener, TransactionProcessListener {

}
