/*
 * Reports whether sending the customer receipt for one transaction succeeded, with the transaction
 * named by its identifier string. It has a single constructor, and the error it is given decides
 * which callback is used.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.provider.listener.SendCustomerReceiptListener;

/**
 * Result of sending a customer receipt; a null error means it was sent.
 */
public class SendCustomerReceiptInternalEvent extends ListenerDispatcher<SendCustomerReceiptListener> {

    String mTransactionIdentifier;
    MposError mError;

    public SendCustomerReceiptInternalEvent(String transactionIdentifier, MposError error) {
        mTransactionIdentifier = transactionIdentifier;
        mError = error;
    }

    @Override
    public void dispatch(SendCustomerReceiptListener listener) {
        // Only the identifier reaches the success callback, so the listener receives no receipt or
        // transaction object.
        if (mError != null) {
            listener.onCustomerReceiptSendFailure(mTransactionIdentifier, mError);
        } else {
            listener.onCustomerReceiptSendSuccess(mTransactionIdentifier);
        }
    }
}
