/*
 * Both callbacks echo the filter, the boolean flag, skip and take from the request. This lets a
 * page of transactions or an error be matched to the query that produced it.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

public interface FilterListener {
    void failure(FilterParameters filterParameters, boolean isHistorical, int skip, int take, MposError error);
    void success(FilterParameters filterParameters, boolean isHistorical, int skip, int take, List<Transaction> transactions);
}
