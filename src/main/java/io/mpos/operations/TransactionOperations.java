/*
 * Declares the transaction side of the provider calls: initialization, DCC lookup, starting,
 * confirming, authorizing, refunding, creating, preparing, paying, reversing and voiding
 * transactions, lookup by id, offline batch submission, metrics upload and configuration fetch.
 * Every method is void and reports through its listener. Some methods act on an existing
 * Transaction, and others act on TransactionParameters that describe one.
 */
package io.mpos.operations;

import io.mpos.operations.listeners.ConfigurationListener;
import io.mpos.operations.listeners.ConfirmationListener;
import io.mpos.operations.listeners.CreateTransactionListener;
import io.mpos.operations.listeners.DccListener;
import io.mpos.operations.listeners.OfflineSubmitListener;
import io.mpos.operations.listeners.PaymentListener;
import io.mpos.operations.listeners.PrepareTransactionListener;
import io.mpos.operations.listeners.RefundListener;
import io.mpos.operations.listeners.ReverseListener;
import io.mpos.operations.listeners.TransactionCallback;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.List;
import java.util.Locale;

public abstract class TransactionOperations extends ProviderOperations {

    public TransactionOperations(Provider provider) {
        super(provider);
    }

    /**
     * On success the listener carries no value; its source type is this operations object.
     */
    public abstract void initialize(GenericOperationSuccessFailureListener<TransactionOperations, Void> listener);

    public abstract void fetchDcc(Transaction transaction, DccListener listener);

    public abstract void startTransaction(Transaction transaction, TransactionCallback listener);

    /**
     * Like startTransaction, but it also takes AccountParameters and a Locale. Both report through
     * TransactionCallback, whose failure still includes the Transaction.
     */
    public abstract void startTransactionWithAccount(Transaction transaction, AccountParameters accountParameters, Locale locale, TransactionCallback listener);

    public abstract void confirmTransaction(Transaction transaction, Locale locale, TransactionCallback listener);

    /**
     * authorizeTransaction and refundTransaction each have their own listener, and in both the
     * failure callback carries the Transaction along with the error.
     */
    public abstract void authorizeTransaction(Transaction transaction, Locale locale, ConfirmationListener listener);
    public abstract void refundTransaction(Transaction transaction, Locale locale, RefundListener listener);

    /**
     * The only TransactionParameters call without a Locale. Its success adds a merchant
     * transaction identifier string to the Transaction.
     */
    public abstract void createTransaction(TransactionParameters transactionParameters, CreateTransactionListener listener);

    public abstract void prepareTransaction(TransactionParameters transactionParameters, Locale locale, PrepareTransactionListener listener);

    /**
     * payTransaction and voidTransaction share PaymentListener, whose failure gives only the error
     * and no transaction.
     */
    public abstract void payTransaction(TransactionParameters transactionParameters, Locale locale, PaymentListener listener);

    public abstract void reverseTransaction(TransactionParameters transactionParameters, Locale locale, ReverseListener listener);

    public abstract void voidTransaction(TransactionParameters transactionParameters, Locale locale, PaymentListener listener);

    /**
     * TransactionIdListener echoes requestedId on both success and failure, so a reply can be
     * matched to its request.
     */
    public abstract void fetchTransactionById(String requestedId, TransactionIdListener listener);

    /**
     * batchIdentifier groups the offline transactions. The listener returns a list of
     * SubmittedTransaction, or one error for the whole call.
     */
    public abstract void submitOfflineTransactions(String batchIdentifier, List<Transaction> offlineTransactions, OfflineSubmitListener listener);
    /**
     * The listener carries no value on success, the same as initialize.
     */
    public abstract void sendMetrics(List<BackendMetricsDTO> metrics, GenericOperationSuccessFailureListener<TransactionOperations, Void> listener);

    public abstract void fetchConfiguration(Locale locale, ConfigurationListener listener);
}
