/*
 * Carries the result of a transaction query along with the filters and paging values it ran with,
 * so the listener can match the answer to its request. Dispatch passes those values back unchanged
 * and adds either the transactions or the error.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * Result of a transaction query with its paging parameters: the transactions or an error.
 */
public class QueryTransactionsInternalEvent extends ListenerDispatcher<QueryTransactionsListener> {

    FilterParameters mFilters;
    /**
     * Passed through as given; this class does not check the page number or page size against it.
     */
    boolean mPaged;
    int mPageNumber;
    int mPageSize;
    List<Transaction> mTransactions;
    MposError mError;

    public QueryTransactionsInternalEvent(FilterParameters filters, boolean paged, int pageNumber, int pageSize, List<Transaction> transactions) {
        mFilters = filters;
        mPaged = paged;
        mPageNumber = pageNumber;
        mPageSize = pageSize;
        mTransactions = transactions;
    }

    public QueryTransactionsInternalEvent(FilterParameters filters, boolean paged, int pageNumber, int pageSize, MposError error) {
        // The cast selects the list constructor, because a bare null would fit both the List and
        // the MposError overload and fail to compile as ambiguous.
        this(filters, paged, pageNumber, pageSize, (List<Transaction>) null);
        mError = error;
    }

    @Override
    public void dispatch(QueryTransactionsListener listener) {
        if (mError != null) {
            listener.onQueryTransactionsFailure(mFilters, mPaged, mPageNumber, mPageSize, mError);
        } else {
            listener.onQueryTransactionsSuccess(mFilters, mPaged, mPageNumber, mPageSize, mTransactions);
        }
    }
}
