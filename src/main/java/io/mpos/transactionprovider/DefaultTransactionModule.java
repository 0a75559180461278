/*
 * Handles transaction lookup, paged query and receipt sending by passing each request to a
 * Provider and turning its shared callbacks into one completion per request. Each method raises
 * the ProcessTracker's non-card counter, registers a one-shot provider listener, then starts the
 * provider call. The listener ignores replies meant for other requests. On the matching reply it
 * lowers the counter, calls the client listener and unregisters itself. The constructor sets both
 * fields, and all requests share them.
 */
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactions.Transaction;

import java.util.Arrays;
import java.util.List;

public class DefaultTransactionModule implements TransactionModule {

    private Provider mProvider;
    private ProcessTracker mProcessTracker;

    public DefaultTransactionModule(Provider provider, ProcessTracker processTracker) {
        mProvider = provider;
        mProcessTracker = processTracker;
    }

    @Override
    public void lookupTransaction(final String transactionIdentifier, final LookupTransactionListener listener) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier),
                Arrays.asList("transactionIdentifier"));

        // The counter is raised before the provider call and lowered only inside a matching
        // callback, so it stays raised until a reply for this identifier arrives.
        mProcessTracker.incrementNonCardProcessOngoing();

        // The listener is registered before the lookup starts, so a reply delivered during that
        // call still finds it. Every lookup adds its own listener: with lookups for A and B
        // pending, a reply for B reaches both, A's listener ignores it, and B's listener completes
        // and removes itself.
        mProvider.addTransactionLookupWithTransactionIdentifierListener(new TransactionLookupWithTransactionIdentifierListener() {
            @Override
            public void onTransactionLookupWithTransactionIdentifierFailure(String customIdentifier, MposError error) {
                /* deliver the result only if the identifier is the same as the requested one */
                if (customIdentifier != null && customIdentifier.equals(transactionIdentifier)) {
                    // The counter is lowered before the client callback runs, so code in
                    // onCompleted already sees this request as finished.
                    mProcessTracker.decrementNonCardProcessOngoing();
                    // A failure passes a null transaction plus the provider's error, and the
                    // success branch mirrors this with a null error.
                    listener.onCompleted(transactionIdentifier, null, error);
                    mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }

            @Override
            public void onTransactionLookupWithTransactionIdentifierSuccess(String customIdentifier, Transaction transaction) {
                if (customIdentifier != null && customIdentifier.equals(transactionIdentifier)) {
                    mProcessTracker.decrementNonCardProcessOngoing();
                    listener.onCompleted(transactionIdentifier, transaction, null);
                    mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }
        });
        mProvider.lookupTransactionWithTransactionIdentifier(transactionIdentifier);
    }

    @Override
    public void queryTransactions(FilterParameters filterParameters, QueryTransactionsListener listener) {
        // Defaults are sort flag false, first page (index 0) and 20 entries per page.
        queryTransactions(filterParameters, false, 0, 20, listener);
    }

    @Override
    public void queryTransactions(FilterParameters filterParameters, boolean sort, int pageIndex, int pageSize, final QueryTransactionsListener listener) {
        FilterParameters safeFilterParameters = filterParameters;
        // A null filter becomes an empty one whose custom identifier is null, and both the
        // matching and the provider call use this replacement.
        if (safeFilterParameters == null) {
            safeFilterParameters = new FilterParameters.Builder().build();
        }
        mProcessTracker.incrementNonCardProcessOngoing();

        final FilterParameters requestedFilterParameters = safeFilterParameters;
        final int requestedPageIndex = pageIndex;
        final int requestedPageSize = pageSize;

        // Like the lookup, the query callbacks only resolve replies that match this request, so
        // concurrent queries each consume their own reply.
        mProvider.addQueryTransactionsListener(new io.mpos.provider.listener.QueryTransactionsListener() {
            @Override
            public void onQueryTransactionsFailure(FilterParameters filterParameters, boolean sortAscending, int pageIndex, int pageSize, MposError error) {
                // A reply matches only if all four values equal the request. FilterParameters does
                // not override equals, so the reply must carry the very instance passed to
                // mProvider.queryTransactions below.
                if (requestedFilterParameters.equals(filterParameters) && sort == sortAscending
                        && requestedPageIndex == pageIndex && requestedPageSize == pageSize) {
                    mProcessTracker.decrementNonCardProcessOngoing();
                    // The client gets the values the provider echoed, and the check above has made
                    // them equal to the request.
                    listener.onCompleted(filterParameters, sortAscending, pageIndex, pageSize, null, error);
                    mProvider.removeQueryTransactionsListener(this);
                }
            }

            @Override
            public void onQueryTransactionsSuccess(FilterParameters filterParameters, boolean sortAscending, int pageIndex, int pageSize, List<Transaction> transactions) {
                if (requestedFilterParameters.equals(filterParameters) && sort == sortAscending
                        && requestedPageIndex == pageIndex && requestedPageSize == pageSize) {
                    mProcessTracker.decrementNonCardProcessOngoing();
                    listener.onCompleted(filterParameters, sortAscending, pageIndex, pageSize, transactions, null);
                    mProvider.removeQueryTransactionsListener(this);
                }
            }
        });
        mProvider.queryTransactions(safeFilterParameters, sort, pageIndex, pageSize);

    }

    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier, final String email, final SendReceiptListener listener) {
        // Validation runs before the counter is raised and before any listener is registered.
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier, email),
                Arrays.asList("transactionIdentifier", "email"));

        mProcessTracker.incrementNonCardProcessOngoing();

        // This follows the lookup's one-shot pattern but matches on the transaction identifier
        // only. If two sends for the same identifier are pending, the first reply matches both
        // listeners and completes both.
        mProvider.addSendCustomerReceiptListener(new SendCustomerReceiptListener() {
            @Override
            public void onCustomerReceiptSendFailure(String customIdentifier, MposError error) {
                /* deliver the result only if the identifier is the same as the requested one */
                if (transactionIdentifier.equals(customIdentifier)) {
                    mProcessTracker.decrementNonCardProcessOngoing();
                    listener.onCompleted(transactionIdentifier, error);
                    mProvider.removeSendCustomerReceiptListener(this);
                }
            }

            @Override
            public void onCustomerReceiptSendSuccess(String customIdentifier) {
                if (transactionIdentifier.equals(customIdentifier)) {
                    mProcessTracker.decrementNonCardProcessOngoing();
                    listener.onCompleted(transactionIdentifier, null);
                    mProvider.removeSendCustomerReceiptListener(this);
                    mProvider.removeSendCustomerReceiptListener(this);
                }
            }
        });

        mProvider.sendCustomerReceiptForTransaction(transactionIdentifier, email);


    }
}
