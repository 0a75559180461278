package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Receives the outcome of sending a receipt by email.
 */
public interface SendReceiptListener {
    /**
     * Is invoked once a receipt has been send.
     * @param customIdentifier identifier specified with the call to {@link TransactionModule#sendCustomerReceiptForTransaction(String, String, SendReceiptListener)}
     * @param error an error message with merchant and customer message or null in the success case.
     */
    void onCompleted(String customIdentifier, MposError error);
}
