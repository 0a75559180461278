package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.transactions.receipts.Receipt;

/**
 * Receives a fetched receipt; exactly one of receipt and error is non-null.
 */
public interface FetchReceiptListener {
    /**
     * Is invoked once a receipt has been fetched.
     *
     * @param transactionIdentifier identifier of the transaction for the receipt was fetched
     * @param receipt receipt instance containing the receipt content, or null in case of error
     * @param error {@link MposError} instance containing merchant and customer message or null in the success case
     */
    void onCompleted(String transactionIdentifier, Receipt receipt, MposError error);
}
