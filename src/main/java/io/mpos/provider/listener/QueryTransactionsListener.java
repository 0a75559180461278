/*
 * Reports the result of a transaction query. Both callbacks echo the request's filter, sort
 * direction and from/to range, so the outcome can be matched to the request that produced it.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * Listener for transaction query results.
 */
public interface QueryTransactionsListener extends MposListener {

    void onQueryTransactionsFailure(FilterParameters filterParameters, boolean ascending, int from, int to, MposError mposError);

    void onQueryTransactionsSuccess(FilterParameters filterParameters, boolean ascending, int from, int to, List<Transaction> list);

}
