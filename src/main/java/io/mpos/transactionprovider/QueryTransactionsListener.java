/*
 * Query completion callback. DefaultTransactionModule passes the echoed query values, a null list
 * on failure and a null error on success.
 */
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

import java.util.List;

public interface QueryTransactionsListener {
    void onCompleted(FilterParameters filterParameters, boolean sortAscending, int pageIndex, int pageSize,
                     List<Transaction> transactions, MposError error);
}
