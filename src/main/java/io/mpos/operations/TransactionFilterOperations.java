package io.mpos.operations;

import io.mpos.operations.listeners.FilterListener;
import io.mpos.operations.listeners.ReceiptListener;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.provider.Provider;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

/**
 * Base for reading past transactions and their receipts through the provider.
 */
abstract public class TransactionFilterOperations extends ProviderOperations {
    public TransactionFilterOperations(Provider provider) {
        super(provider);
    }

    /**
     * Paging uses skip and take, and the listener echoes both back along with the filter and
     * receipts flag, so a caller can match replies to requests.
     */
    public abstract void fetchTransactions(FilterParameters filterParameters, boolean includeReceipts, int skip, int take, Locale locale, FilterListener listener);

    /**
     * Sends the customer receipt of the transaction to the e-mail address.
     */
    public abstract void fetchReceipt(String transactionId, String emailAddress, Locale locale, ReceiptListener listener);

    public abstract void fetchTransactionDetails(String transactionIdentifier, Locale locale, TransactionIdListener listener);
}
