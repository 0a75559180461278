/*
 * Reports a DCC data lookup: success returns an uncompleted transaction that holds the DCC data,
 * and failure returns only the error.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Listener for DCC data query results.
 */
public interface TransactionDccLookupListener extends MposListener {

    void onQueryDccDataSuccess(Transaction uncompletedTransactionContainingDccData);

    void onQueryDccDataFailure(MposError mposError);

}
